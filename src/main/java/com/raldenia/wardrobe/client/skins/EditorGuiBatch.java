/*
 * Collects solid-color quads for a GUI screen and hands them to the renderer as one element.
 * `fill` and `quad` append corners and colors to growable arrays; fully transparent colors are
 * skipped. `snapshot` copies the quads and pose into a render state that draws four vertices per
 * quad. `submit` clips that state to a rectangle mapped through the current pose and adds it to
 * the graphics render state.
 */
package com.raldenia.wardrobe.client.skins;

import com.raldenia.wardrobe.mixin.GuiGraphicsExtractorAccess;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

final class EditorGuiBatch {
    /**
     * Initial room for 128 quads of 8 floats.
     */
    private float[] data = new float[128 * 8];
    private int[] colors = new int[128];
    /**
     * Number of quads stored; quad i uses floats i*8 to i*8+7 and color i.
     */
    private int count;

    void fill(int x1, int y1, int x2, int y2, int color) {
        quad(x1, y1, x2, y1, x2, y2, x1, y2, color);
    }

    void quad(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, int color) {
        // Alpha 0 (top byte zero) means invisible, so no quad is stored.
        if (color >>> 24 == 0) return;
        // Both arrays double together; at 128 quads colors grows to 256 and data to 256*8 = 2048
        // floats.
        if (count == colors.length) {
            colors = Arrays.copyOf(colors, count * 2);
            data = Arrays.copyOf(data, count * 16);
        }
        // Twice the signed area; its sign decides whether corners 2 and 4 are swapped to keep one winding.
        float a = x1 * y2 - x2 * y1 + x2 * y3 - x3 * y2 + x3 * y4 - x4 * y3 + x4 * y1 - x1 * y4;
        int offset = count * 8;
        data[offset] = x1;
        data[offset + 1] = y1;
        // Example: `fill(0,0,10,10)` gives a = 200 > 0, so the corners are stored as (0,0),
        // (0,10), (10,10), (10,0).
        data[offset + 2] = a > 0 ? x4 : x2;
        data[offset + 3] = a > 0 ? y4 : y2;
        data[offset + 4] = x3;
        data[offset + 5] = y3;
        data[offset + 6] = a > 0 ? x2 : x4;
        data[offset + 7] = a > 0 ? y2 : y4;
        colors[count++] = color;
    }

    GuiElementRenderState snapshot(Matrix3x2fc pose, ScreenRectangle clip) {
        if (count == 0) return null;
        // The copies let later `quad` calls and pose changes leave the queued state unchanged;
        // null when there are no quads.
        var vertices = Arrays.copyOf(data, count * 8);
        var vertexColors = Arrays.copyOf(colors, count);
        var poseCopy = new Matrix3x2f(pose);
        return new GuiElementRenderState() {
            @Override public RenderPipeline pipeline() { return RenderPipelines.GUI; }
            @Override public TextureSetup textureSetup() { return TextureSetup.noTexture(); }
            @Override public ScreenRectangle scissorArea() { return clip; }
            @Override public ScreenRectangle bounds() { return clip; }
            @Override public void buildVertices(VertexConsumer consumer) {
                for (int i = 0; i < vertexColors.length; i++) for (int corner = 0; corner < 4; corner++) {
                    int index = i * 8 + corner * 2;
                    consumer.addVertexWith2DPose(poseCopy, vertices[index], vertices[index + 1]).setColor(vertexColors[i]);
                }
            }
        };
    }

    void submit(GuiGraphicsExtractor target, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) return;
        // The scissor and bounds are the given rectangle mapped through the current pose; an empty
        // size submits nothing.
        var clip = new ScreenRectangle(x, y, width, height).transformMaxBounds(target.pose());
        var state = snapshot(target.pose(), clip);
        if (state != null) ((GuiGraphicsExtractorAccess) target).raldeniaWardrobe$renderState().addGuiElement(state);
    }
}
