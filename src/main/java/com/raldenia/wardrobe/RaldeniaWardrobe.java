/*
 * Sets up the server side of the mod at startup by registering the wardrobe network handlers first
 * and then the skin sync and wardrobe sharing event hooks, all in one call from the mod loader.
 */
package com.raldenia.wardrobe;

import com.raldenia.wardrobe.network.WardrobeNetwork;
import com.raldenia.wardrobe.server.SkinSyncEvents;
import com.raldenia.wardrobe.server.WardrobeShareEvents;

import net.fabricmc.api.ModInitializer;

public final class RaldeniaWardrobe implements ModInitializer {
    public static final String MODID = "anikowardrobe";

    @Override
    public void onInitialize() {
        WardrobeNetwork.registerServer();
        SkinSyncEvents.register();
        WardrobeShareEvents.register();
    }
}
