/* Stand-in for Minecraft's net.minecraft.client.gui.navigation.ScreenRectangle (the game can't be fetched here): a rectangle in GUI pixels with the members this mod calls. */
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

public record ScreenRectangle(int x, int y, int width, int height) {
    /** The smallest whole-pixel rectangle holding this one's four corners mapped through the pose. */
    public ScreenRectangle transformMaxBounds(Matrix3x2fc pose) {
        float[][] corners = {{x, y}, {x + width, y}, {x, y + height}, {x + width, y + height}};
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        Vector2f point = new Vector2f();
        for (float[] corner : corners) {
            pose.transformPosition(corner[0], corner[1], point);
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
        }
        int left = (int) Math.floor(minX);
        int top = (int) Math.floor(minY);
        return new ScreenRectangle(left, top, (int) Math.ceil(maxX) - left, (int) Math.ceil(maxY) - top);
    }
}
