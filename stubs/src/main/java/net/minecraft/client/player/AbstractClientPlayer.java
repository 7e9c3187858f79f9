/* Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer (the game can't be fetched here): a player entity on the
   client; only the members this mod calls (identity and the rotations SkinPreviewRenderer sets). */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class AbstractClientPlayer {
    private final GameProfile profile;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        this.profile = profile;
    }

    public UUID getUUID() {
        return profile.id();
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }
}
