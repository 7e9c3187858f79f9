/* Stand-in for Minecraft's net.minecraft.client.renderer.RenderPipelines (the game can't be fetched here): only the pipeline this mod uses. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class RenderPipelines {
    /** Untextured, coloured GUI quads. */
    public static final RenderPipeline GUI = new RenderPipeline("minecraft:pipeline/gui");

    private RenderPipelines() {
    }
}
