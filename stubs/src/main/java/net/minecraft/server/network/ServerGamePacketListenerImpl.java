/* Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (the game can't be fetched here): a player's
 * connection on the server, as handed to the connection events. */
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }
}
