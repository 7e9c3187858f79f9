package com.raldenia.wardrobe.client.skins;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.AbstractClientPlayer;

import org.joml.Quaternionf;

/**
 * Hands a player entity to the game's GUI entity renderer for the wardrobe, mixer and editor
 * previews. It draws within the call, so a temporary skin override set by the caller is seen.
 */
final class PreviewEntityRenderer {
    private PreviewEntityRenderer() {
    }

    /**
     * Centred on x with the feet at y; size is GUI pixels per block. The bounds are one block to
     * each side and two blocks up, enough for a standing player (0.6 x 1.8 blocks).
     */
    static void render(GuiGraphicsExtractor graphics, int x, int y, int size, Quaternionf rotation, AbstractClientPlayer entity) {
        InventoryScreen.renderEntityInInventory(graphics, x - size, y - 2 * size, x + size, y, size, rotation, entity);
    }
}
