package com.raldenia.wardrobe.client.skins;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * Gives PlayerInfo entries that show up after a player's skin arrived (for example, a tab-list
 * entry added later) the stored override, by reconciling the player list every client tick.
 */
public final class ClientSkinReconcileEvents {
    private static boolean registered;

    private ClientSkinReconcileEvents() {
    }

    public static synchronized void register() {
        // Listeners are added only once, even if register is called again.
        if (registered) {
            return;
        }
        registered = true;

        ClientTickEvents.END_CLIENT_TICK.register(client -> ClientSkinManager.reconcilePlayerInfo());
    }
}
