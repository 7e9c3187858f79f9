/* Stand-in for Minecraft's net.minecraft.client.player.RemotePlayer (the game can't be fetched here): another player's entity on the
   client; only the constructor this mod calls. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }
}
