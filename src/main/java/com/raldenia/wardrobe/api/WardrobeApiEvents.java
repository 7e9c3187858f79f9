/*
 * Keeps a process-wide list of callbacks and calls each of them, in registration order, with a
 * player's previous and current outfit whenever fireEffectiveOutfitChanged is invoked.
 */
package com.raldenia.wardrobe.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

/** Listeners notified when a player's effective outfit changes. */
public final class WardrobeApiEvents {
    @FunctionalInterface
    public interface EffectiveOutfitChanged {
        void onChanged(ServerPlayer player, WardrobeApi.Outfit previous, WardrobeApi.Outfit current);
    }

    /**
     * A copy-on-write list lets listeners register or unregister while an event is firing, without
     * a ConcurrentModificationException. Each fire iterates over the list as it stood when that
     * fire started.
     */
    private static final List<EffectiveOutfitChanged> LISTENERS = new CopyOnWriteArrayList<>();
    private WardrobeApiEvents() {}

    public static void register(EffectiveOutfitChanged listener) {
        if (listener != null) LISTENERS.add(listener);
    }

    public static void unregister(EffectiveOutfitChanged listener) {
        LISTENERS.remove(listener);
    }

    public static void fireEffectiveOutfitChanged(ServerPlayer player,
            WardrobeApi.Outfit previous, WardrobeApi.Outfit current) {
        for (EffectiveOutfitChanged listener : LISTENERS) listener.onChanged(player, previous, current);
    }
}
