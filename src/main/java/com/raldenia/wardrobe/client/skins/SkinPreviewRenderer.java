/*
 * Draws the local player's model into a GUI area using a fresh RemotePlayer built from the
 * player's profile. The model is posed facing 180° yaw with 0 pitch and then turned by the
 * caller's angles. When ClientSkinManager has a preview texture and a connection exists, the
 * drawing runs inside a temporary override of the player's info so the model shows that skin and
 * its slim flag.
 */
package com.raldenia.wardrobe.client.skins;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;

final class SkinPreviewRenderer {
    private SkinPreviewRenderer() {
    }

    /**
     * Same as the full render with a pitch of zero.
     */
    static void render(GuiGraphicsExtractor graphics, int x, int y, int size, float rotationY) {
        render(graphics, x, y, size, rotationY, 0.0F);
    }

    static void render(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int size,
            float rotationY,
            float rotationX
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Nothing is drawn without both a local player and a level.
        if (player == null || minecraft.level == null) {
            return;
        }

        RemotePlayer preview = new RemotePlayer(minecraft.level, player.getGameProfile());
        // Both the current and the previous rotations are set, so any interpolation between them
        // gives the same fixed pose.
        preview.setYRot(180.0F);
        preview.yRotO = 180.0F;
        preview.yBodyRot = 180.0F;
        preview.yBodyRotO = 180.0F;
        preview.yHeadRot = 180.0F;
        preview.yHeadRotO = 180.0F;
        preview.setXRot(0.0F);
        preview.xRotO = 0.0F;

        // A half turn about Z, then rotationX and rotationY converted from degrees to radians,
        // applied in that order.
        Runnable draw = () -> PreviewEntityRenderer.render(
                graphics,
                x,
                y,
                size,
                new Quaternionf()
                        .rotateZ((float) Math.PI)
                        .rotateX((float) Math.toRadians(rotationX))
                        .rotateY((float) Math.toRadians(rotationY)),
                preview
        );

        Identifier skin = ClientSkinManager.previewTexture();
        // Without a preview texture or a connection, the model is drawn with no skin override.
        if (skin == null || minecraft.getConnection() == null) {
            draw.run();
            return;
        }

        var info = minecraft.getConnection().getPlayerInfo(player.getUUID());
        PlayerInfoRuntimeAccess.renderWithTemporaryOverride(info, skin, ClientSkinManager.previewSlim(), draw);
    }
}
