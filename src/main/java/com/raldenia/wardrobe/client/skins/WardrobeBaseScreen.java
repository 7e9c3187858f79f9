package com.raldenia.wardrobe.client.skins;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Base of every wardrobe screen. */
public abstract class WardrobeBaseScreen extends Screen {
    protected WardrobeBaseScreen(Component title) {
        super(title);
    }

    /**
     * Subclasses draw their panels and previews before calling super.extractRenderState, so the
     * default backdrop would cover them. None is drawn.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }
}
