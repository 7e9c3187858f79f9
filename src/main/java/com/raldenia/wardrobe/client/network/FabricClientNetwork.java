/*
 * Connects WardrobeNetwork to the Fabric client networking API. Everything travels on the Fragment
 * payload type, so receiving, sending and capability checks all go through that one type. register
 * must run before packets can arrive.
 */
package com.raldenia.wardrobe.client.network;

import com.raldenia.wardrobe.network.WardrobeNetwork;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

public final class FabricClientNetwork {
    private static boolean registered;
    private FabricClientNetwork() {}

    /**
     * The synchronized flag makes repeated calls register the receiver and the disconnect hook
     * only once.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        // The player argument is null because this runs on the client. Registry access comes from
        // the client's current level.
        ClientPlayNetworking.registerGlobalReceiver(WardrobeNetwork.Fragment.TYPE,
                (payload, context) -> WardrobeNetwork.receive(payload, null, context.client().level.registryAccess()));
        // Transfer state held by WardrobeNetwork is dropped on every disconnect.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> WardrobeNetwork.dropClientTransfer());
    }

    public static void send(Object payload) {
        // Sending needs the level's registry access, so nothing is sent while no level is loaded,
        // and no error is raised.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) WardrobeNetwork.send(payload, mc.level.registryAccess(),
                ClientPlayNetworking::send);
    }

    public static boolean canSend() {
        return ClientPlayNetworking.canSend(WardrobeNetwork.Fragment.TYPE);
    }
}
