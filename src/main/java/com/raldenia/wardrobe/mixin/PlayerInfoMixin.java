/*
 * Changes the skin that a PlayerInfo reports to a wardrobe texture, and lets callers set or clear
 * an override for each entry through PlayerInfoSkinOverride. Setting and clearing pass the entry
 * to PlayerInfoRuntimeAccess. The getSkin hook reads that stored override first, and falls back to
 * ClientSkinManager, looked up by profile id and name, when none is stored.
 */
package com.raldenia.wardrobe.mixin;

import com.raldenia.wardrobe.client.skins.ClientSkinManager;
import com.raldenia.wardrobe.client.skins.PlayerInfoRuntimeAccess;
import com.raldenia.wardrobe.client.skins.PlayerInfoSkinOverride;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerInfo.class)
public abstract class PlayerInfoMixin implements PlayerInfoSkinOverride {
    @Override
    public void raldeniaWardrobe$setSkinOverride(Identifier id, boolean slim) { PlayerInfoRuntimeAccess.apply((PlayerInfo) (Object) this, id, slim); }

    @Override
    public void raldeniaWardrobe$clearSkinOverride() { PlayerInfoRuntimeAccess.clear((PlayerInfo) (Object) this); }

    /**
     * Runs after vanilla has built its PlayerSkin, so the original cape, elytra and secure flag
     * are available to copy.
     */
    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void raldeniaWardrobe$skin(CallbackInfoReturnable<PlayerSkin> cir) {
        PlayerInfo self = (PlayerInfo) (Object) this;
        PlayerInfoRuntimeAccess.SkinOverride direct = PlayerInfoRuntimeAccess.get(self); GameProfile profile = self.getProfile();
        // A stored override takes priority. A null texture from either source leaves the vanilla
        // skin unchanged, and the model type is then never consulted.
        Identifier texture = direct == null ? ClientSkinManager.textureForRender(profile.id(), profile.name()) : direct.texture();
        if (texture == null) return;
        // Without an override, only a model string exactly equal to "slim" gives the slim arm
        // model; any other value, including null, gives the wide model.
        boolean slim = direct == null ? "slim".equals(ClientSkinManager.modelForRender(profile.id(), profile.name())) : direct.slim();
        PlayerSkin skin = cir.getReturnValue();
        // Only the texture and model type are replaced. The empty string is passed as the
        // downloaded texture's second argument.
        cir.setReturnValue(new PlayerSkin(new ClientAsset.DownloadedTexture(texture, ""), skin.cape(), skin.elytra(), slim ? PlayerModelType.SLIM : PlayerModelType.WIDE, skin.secure()));
    }
}
