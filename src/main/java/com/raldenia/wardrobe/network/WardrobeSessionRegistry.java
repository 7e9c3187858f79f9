/*
 * Keeps a concurrent set of player UUIDs that wardrobe packets have marked ready; markReady adds,
 * isReady checks and clear removes, and each ignores a null player.
 */
package com.raldenia.wardrobe.network;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class WardrobeSessionRegistry {
    private static final Set<UUID> READY = ConcurrentHashMap.newKeySet();

    private WardrobeSessionRegistry() {}

    public static void markReady(ServerPlayer player) {
        if (player != null) READY.add(player.getUUID());
    }

    public static boolean isReady(ServerPlayer player) {
        return player != null && READY.contains(player.getUUID());
    }

    public static void clear(ServerPlayer player) {
        if (player != null) READY.remove(player.getUUID());
    }
}
