/* Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo (the game can't be fetched here): only the members this mod calls.
   PlayerInfoMixin is not woven here; getSkin() returns the vanilla skin without the mixin's injection. The interface the mixin adds
   (PlayerInfoSkinOverride) is added at run time only, as the mixin does: the entries ClientPacketListener lists carry it (a Java 17
   `info instanceof PlayerInfoSkinOverride accessor` in the mod would not compile if this class declared it). */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;
    private final PlayerSkin skin;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
        // No skin service here: every player gets the vanilla default (wide) skin, no cape or elytra.
        Identifier steve = Identifier.withDefaultNamespace("entity/player/wide/steve");
        this.skin = new PlayerSkin(new ClientAsset.ResourceTexture(steve, Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png")),
                null, null, PlayerModelType.WIDE, false);
    }

    public GameProfile getProfile() {
        return profile;
    }

    public PlayerSkin getSkin() {
        return skin;
    }
}
