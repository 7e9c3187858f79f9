/*
 * After joining a server, waits 20 client ticks and then asks for wardrobe data, but only if the
 * server has the wardrobe channel. The static loginDelay is the countdown, with -1 meaning nothing
 * is pending. Disconnecting cancels a pending request and clears client skin data.
 */
package com.raldenia.wardrobe.client.skins;

import com.raldenia.wardrobe.network.WardrobeNetwork;
import com.raldenia.wardrobe.network.WardrobePackets;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

public final class SkinConnectionEvents {

    private static int loginDelay = -1;
    private static boolean registered;

    private SkinConnectionEvents() {
    }

    /**
     * The guard keeps the handlers from being added twice, which would make the countdown tick
     * twice as fast.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;

        ClientPlayConnectionEvents.JOIN.register((
                handler,
                sender,
                client
        ) -> loginDelay = 20);

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (loginDelay < 0) {
                return;
            }
            loginDelay--;
            // The request fires once, when the count reaches 0, and then resets to -1, so nothing
            // more happens until the next join.
            if (loginDelay == 0) {
                loginDelay = -1;
                if (WardrobeNetwork.CHANNEL.isRemotePresent(null)) {
                    WardrobeNetwork.CHANNEL.sendToServer(
                            new WardrobePackets.Request(false)
                    );
                }
            }
        });

        ClientPlayConnectionEvents.DISCONNECT.register((
                handler,
                client
        ) -> {
            loginDelay = -1;
            ClientSkinManager.clear();
        });
    }
}
