/*
 * Exposes the GuiRenderState held in GuiGraphicsExtractor's guiRenderState field through a Mixin
 * accessor, so other code can read it directly.
 */
package com.raldenia.wardrobe.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiGraphicsExtractor.class)
public interface GuiGraphicsExtractorAccess {
    @Accessor("guiRenderState")
    GuiRenderState raldeniaWardrobe$renderState();
}
