/*
 * Sends wardrobe messages from the server to players. Messages go only to players whose session
 * registry reports them ready and whose connection accepts the Fragment payload type. sendTo
 * encodes and fragments each message through WardrobeNetwork.send. sendToAll repeats this for
 * every online player, encoding once per player with that player's registry access.
 */
package com.raldenia.wardrobe.network;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class WardrobePacketSender {
    private WardrobePacketSender() {}

    public static boolean canSendTo(ServerPlayer player) {
        return player != null && WardrobeSessionRegistry.isReady(player) && ServerPlayNetworking.canSend(player, WardrobeNetwork.Fragment.TYPE);
    }

    public static void sendTo(ServerPlayer player, Object message) {
        // A null message or a player who cannot receive it is skipped silently, with nothing
        // logged.
        if (message == null || !canSendTo(player)) return;
        WardrobeNetwork.send(message, player.registryAccess(), payload -> ServerPlayNetworking.send(player, payload));
    }

    public static void sendToAll(MinecraftServer server, Object message) {
        if (server == null || message == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) sendTo(player, message);
    }
}
