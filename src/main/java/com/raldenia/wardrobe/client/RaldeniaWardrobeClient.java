/*
 * Sets up the client side at startup: first the client network handlers, then the skin connection
 * hooks, then the client skin reconcile hooks.
 */
package com.raldenia.wardrobe.client;

import com.raldenia.wardrobe.client.skins.ClientSkinReconcileEvents;
import com.raldenia.wardrobe.client.skins.SkinConnectionEvents;
import com.raldenia.wardrobe.network.WardrobeNetwork;

import net.fabricmc.api.ClientModInitializer;

public final class RaldeniaWardrobeClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        WardrobeNetwork.registerClient();
        SkinConnectionEvents.register();
        ClientSkinReconcileEvents.register();
    }
}
