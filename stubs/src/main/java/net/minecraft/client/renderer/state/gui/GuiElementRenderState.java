/* Stand-in for Minecraft's net.minecraft.client.renderer.state.gui.GuiElementRenderState (the game can't be fetched here): one GUI element submitted for drawing, with the members this mod implements. */
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

public interface GuiElementRenderState {
    RenderPipeline pipeline();

    TextureSetup textureSetup();

    /** The clip rectangle, or null for none. */
    ScreenRectangle scissorArea();

    /** The area the element covers, or null when unknown. */
    ScreenRectangle bounds();

    void buildVertices(VertexConsumer consumer);
}
