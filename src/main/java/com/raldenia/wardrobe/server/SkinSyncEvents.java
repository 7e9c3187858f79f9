/*
 * Keeps every client's view of each player's effective outfit in step with the server, and
 * registers the wardrobe command. register hooks the command, join, disconnect and a periodic
 * tick. The tick calls syncPlayer, which compares the player's outfit with the one last stored in
 * LAST_EFFECTIVE and broadcasts it only when it changed. syncTo and syncAllTo push current outfits
 * to one viewer without touching that stored state or firing events.
 */
package com.raldenia.wardrobe.server;

import com.raldenia.wardrobe.api.WardrobeApi;
import com.raldenia.wardrobe.api.WardrobeApiEvents;
import com.raldenia.wardrobe.network.WardrobePacketSender;
import com.raldenia.wardrobe.network.WardrobePackets;
import com.raldenia.wardrobe.network.WardrobeSessionRegistry;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class SkinSyncEvents {
    private SkinSyncEvents() {}

    /**
     * Holds the last effective outfit per player UUID. A missing entry makes the next syncPlayer
     * broadcast without firing a change event. The entry is removed on both join and disconnect.
     */
    private static final Map<UUID, EffectiveState> LAST_EFFECTIVE = new ConcurrentHashMap<>();
    private static boolean registered;

    /**
     * The flag, read and set inside this synchronized method, makes repeated calls add the
     * listeners only once.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        // Bare /wardrobe sends the caller their library. give offers an outfit whose name may
        // contain spaces because the argument is greedy, and tab completion lists the sender's own
        // outfit names. accept and deny answer the pending offer. Each branch returns 1 on success
        // and 0 on failure.
        CommandRegistrationCallback.EVENT.register((dispatcher, ctx, env) -> dispatcher.register(Commands.literal("wardrobe")
            .executes(c -> {
                WardrobePackets.sendLibrary(c.getSource().getPlayerOrException(), true);
                return 1;
            })
            .then(Commands.literal("give")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("outfit", StringArgumentType.greedyString())
                        .suggests((s, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                            WardrobeService.list(s.getSource().getPlayerOrException()).stream()
                                .map(WardrobeService.SkinInfo::name), b))
                        .executes(c -> WardrobeShareEvents.offer(
                            c.getSource().getPlayerOrException(),
                            EntityArgument.getPlayer(c, "player"),
                            StringArgumentType.getString(c, "outfit")) ? 1 : 0))))
            .then(Commands.literal("accept").executes(c -> WardrobeShareEvents.respond(c.getSource().getPlayerOrException(), true) ? 1 : 0))
            .then(Commands.literal("deny").executes(c -> WardrobeShareEvents.respond(c.getSource().getPlayerOrException(), false) ? 1 : 0))));
        // Dropping the stored state on join makes the first sync after login broadcast, even if
        // the outfit is unchanged.
        ServerPlayConnectionEvents.JOIN.register((h, s, server) -> LAST_EFFECTIVE.remove(h.player.getUUID()));
        ServerPlayConnectionEvents.DISCONNECT.register((h, server) -> {
            ServerPlayer p = h.player;
            // Tells all clients this player has no outfit, using the same blank fields that
            // packet() uses for a null outfit.
            WardrobePacketSender.sendToAll(server, new WardrobePackets.PlayerSkin(p.getUUID(), p.getGameProfile().name(), "", false, new byte[0], "", 0L));
            WardrobeSessionRegistry.clear(p);
            LAST_EFFECTIVE.remove(p.getUUID());
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Each player is checked once every 40 of their own ticks, counted by their own
                // tickCount. Players whose session is not ready are skipped.
                if (player.tickCount % 40 != 0 || !WardrobeSessionRegistry.isReady(player)) continue;
                syncPlayer(player);
            }
        });
    }

    public static void syncAll(MinecraftServer server) {
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) syncPlayer(player);
    }

    /**
     * Stores the new state before comparing, so the map holds the latest outfit even when nothing
     * is sent. With no previous state it broadcasts and fires no event. If id, slim and updatedAt
     * match, it does nothing. Otherwise it broadcasts and fires the change event with the old and
     * new outfits, either of which may be null.
     */
    public static void syncPlayer(ServerPlayer player) {
        if (player == null) return;
        WardrobeApi.Outfit current = WardrobeApi.getEffectiveOutfit(player).orElse(null);
        EffectiveState state = new EffectiveState(current);
        EffectiveState previous = LAST_EFFECTIVE.put(player.getUUID(), state);
        if (previous != null && previous.sameAppearance(state)) return;
        WardrobePacketSender.sendToAll(player.level().getServer(), packet(player, current));
        if (previous != null) WardrobeApiEvents.fireEffectiveOutfitChanged(player, previous.outfit, current);
    }

    /**
     * Sends every online player's current outfit, including the target's own, to one player.
     * Unlike syncPlayer, it always sends.
     */
    public static void syncAllTo(ServerPlayer target) {
        if (target == null) return;
        for (ServerPlayer player : target.level().getServer().getPlayerList().getPlayers()) {
            syncTo(target, player);
        }
    }

    public static void syncTo(ServerPlayer target, ServerPlayer subject) {
        if (target == null || subject == null) return;
        WardrobeApi.Outfit effective = WardrobeApi.getEffectiveOutfit(subject).orElse(null);
        WardrobePacketSender.sendTo(target, packet(subject, effective));
    }

    private static WardrobePackets.PlayerSkin packet(ServerPlayer player, WardrobeApi.Outfit outfit) {
        return outfit == null
            ? new WardrobePackets.PlayerSkin(player.getUUID(), player.getGameProfile().name(), "", false, new byte[0], "", 0L)
            : new WardrobePackets.PlayerSkin(player.getUUID(), player.getGameProfile().name(), outfit.id(), outfit.slim(), outfit.png(), "", outfit.updatedAt());
    }

    private static final class EffectiveState {
        private final WardrobeApi.Outfit outfit;

        private EffectiveState(WardrobeApi.Outfit outfit) {
            this.outfit = outfit;
        }

        /**
         * Two null outfits count as the same, and one null counts as different. Image bytes are
         * not compared, so only a change of id, slim or updatedAt counts.
         */
        private boolean sameAppearance(EffectiveState other) {
            if (other == null) return false;
            if (outfit == null || other.outfit == null) return outfit == other.outfit;
            return outfit.id().equals(other.outfit.id())
                && outfit.slim() == other.outfit.slim()
                && outfit.updatedAt() == other.outfit.updatedAt();
        }
    }
}
