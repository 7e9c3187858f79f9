/*
 * NeoForge mod entry point; its constructor subscribes the wardrobe network registration to the
 * mod event bus.
 */
package com.raldenia.wardrobe;

import com.raldenia.wardrobe.network.WardrobeNetwork;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod(RaldeniaWardrobeNeo.MODID)
public final class RaldeniaWardrobeNeo {
    /**
     * Must match the mod id declared in the mod's metadata file.
     */
    public static final String MODID = "anikowardrobe";

    public RaldeniaWardrobeNeo(IEventBus bus) {
        bus.addListener(WardrobeNetwork::register);
    }
}
