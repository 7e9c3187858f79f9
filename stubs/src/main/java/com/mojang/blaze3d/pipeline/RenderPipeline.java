/* Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderPipeline (the game can't be fetched here): a named pipeline that GUI elements say they draw with. */
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {
    private final String location;

    public RenderPipeline(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return location;
    }
}
