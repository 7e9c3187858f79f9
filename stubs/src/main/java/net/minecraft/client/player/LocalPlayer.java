/* Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer (the game can't be fetched here): the client's own player;
   only the members this mod calls, plus the host-readable list of system messages it was shown. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    /** Host-readable: every system message shown to this player, in order. */
    public final List<Component> messages = new ArrayList<>();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
    }
}
