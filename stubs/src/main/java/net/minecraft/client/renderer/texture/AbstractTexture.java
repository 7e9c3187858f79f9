/* Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture (the game can't be fetched here): a texture the
   texture manager holds; closed when released. */
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
