/* Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor (the game can't be fetched here): draws nothing; holds the pose, the scissor stack and the GuiRenderState that elements are submitted to, and implements the accessor that this mod's mixin makes of the real class. */
package net.minecraft.client.gui;

import com.raldenia.wardrobe.mixin.GuiGraphicsExtractorAccess;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor implements GuiGraphicsExtractorAccess {
    private final GuiRenderState guiRenderState;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<ScreenRectangle> scissorStack = new ArrayDeque<>();

    /** Host-facing: the state that submitted elements go to. */
    public GuiGraphicsExtractor(GuiRenderState guiRenderState) {
        this.guiRenderState = guiRenderState;
    }

    @Override
    public GuiRenderState raldeniaWardrobe$renderState() {
        return guiRenderState;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Solid rectangle; the stand-in draws nothing. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    /** Text at (x, y); the stand-in draws nothing. */
    public void text(Font font, String text, int x, int y, int color) {
    }

    /** Text centred on x; the stand-in draws nothing. */
    public void centeredText(Font font, String text, int x, int y, int color) {
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissorStack.push(new ScreenRectangle(x1, y1, x2 - x1, y2 - y1));
    }

    public void disableScissor() {
        if (scissorStack.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissorStack.pop();
    }
}
