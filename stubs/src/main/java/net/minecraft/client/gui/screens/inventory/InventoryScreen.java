/* Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen (the game can't be fetched here): only its
   GUI entity renderer, which PreviewEntityRenderer hands the preview player to. Nothing is drawn; the renderer keeps the entity with
   its bounds, scale, rotation and the skin it would be drawn with in lastDrawn for the host. */
package net.minecraft.client.gui.screens.inventory;

import com.raldenia.wardrobe.client.skins.PlayerInfoRuntimeAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.AbstractClientPlayer;

import org.joml.Quaternionf;

public class InventoryScreen {
    /**
     * Host-readable: what one renderEntityInInventory call drew. skin is the override in force on the entity's PlayerInfo during the
     * draw, which PlayerInfoMixin's getSkin reads (the mixin is not woven here), or null for the player's own skin.
     */
    public record Drawn(AbstractClientPlayer entity, int x0, int y0, int x1, int y1, float scale, Quaternionf rotation,
            PlayerInfoRuntimeAccess.SkinOverride skin) {
    }

    /** Host-readable: the last entity drawn, or null. */
    public static volatile Drawn lastDrawn;

    /**
     * Draws the entity inside the bounds x0..x1, y0..y1 with its feet at the bottom centre, scale GUI pixels to a block, turned by
     * rotation (copied, as the caller may reuse it).
     */
    public static void renderEntityInInventory(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, float scale,
            Quaternionf rotation, AbstractClientPlayer entity) {
        var connection = Minecraft.getInstance().getConnection();
        var skin = connection == null ? null : PlayerInfoRuntimeAccess.get(connection.getPlayerInfo(entity.getUUID()));
        lastDrawn = new Drawn(entity, x0, y0, x1, y1, scale, new Quaternionf(rotation), skin);
    }
}
