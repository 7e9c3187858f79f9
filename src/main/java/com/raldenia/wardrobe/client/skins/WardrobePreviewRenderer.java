/*
 * Draws the local player as a preview model, flipped half a turn about Z and then turned by yaw
 * degrees about Y. With a preview texture and a connection, drawing runs inside a temporary
 * override of the player's info entry, showing that texture and arm model; otherwise the player's
 * own skin is drawn.
 */
package com.raldenia.wardrobe.client.skins;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;

final class WardrobePreviewRenderer {
    private WardrobePreviewRenderer() {
    }

    static void render(GuiGraphicsExtractor graphics, int x, int y, int size, float yaw) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Nothing is drawn without a local player.
        if (player == null) return;
        Runnable render = () -> PreviewEntityRenderer.render(
                graphics,
                x,
                y,
                size,
                new Quaternionf().rotateZ((float) Math.PI).rotateY((float) Math.toRadians(yaw)),
                player
        );
        Identifier previewTexture = ClientSkinManager.previewTexture();
        if (previewTexture == null || minecraft.getConnection() == null) {
            render.run();
            return;
        }

        PlayerInfoRuntimeAccess.renderWithTemporaryOverride(
                minecraft.getConnection().getPlayerInfo(player.getUUID()),
                previewTexture,
                ClientSkinManager.previewSlim(),
                render
        );
    }
}
