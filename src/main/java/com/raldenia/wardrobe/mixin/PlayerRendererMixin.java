/*
 * Client-only mixin that runs at the start of the renderer's texture lookup and asks the skin
 * manager for a texture using two values read from the player, returning that texture in place of
 * the normal result when one is given.
 */
package com.raldenia.wardrobe.mixin;

import com.raldenia.wardrobe.client.skins.ClientSkinManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_2960;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Because of require = 0, a missing target method leaves the hook unapplied instead of failing the
 * mixin.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public abstract class PlayerRendererMixin {
    // Returns the wardrobe texture for this player instead of the vanilla skin when one is set.
    @Inject(method = "method_4216", at = @At("HEAD"), cancellable = true, require = 0)
    private void raldeniaWardrobe$texture(class_742 player, CallbackInfoReturnable<class_2960> cir) {
        class_2960 override = ClientSkinManager.textureForRender(player.method_5667(), player.method_7334().getName());
        // A null result leaves the callback uncancelled, so the original method runs unchanged.
        if (override != null) cir.setReturnValue(override);
    }
}
