/* Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer (the game can't be fetched here): only the members this mod calls; whoever builds the vertices (the host) implements it. */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3x2fc;

public interface VertexConsumer {
    /** Starts a vertex at (x, y) mapped through the 2D pose. */
    VertexConsumer addVertexWith2DPose(Matrix3x2fc pose, float x, float y);

    /** Sets the colour (ARGB) of the current vertex. */
    VertexConsumer setColor(int argb);
}
