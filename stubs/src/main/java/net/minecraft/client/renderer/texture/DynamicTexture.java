/* Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture (the game can't be fetched here): a texture made from
   an image in memory; only the constructor this mod calls, plus the host's read of the image. There is no GPU: the image is kept. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    /** Host: the image this texture shows. */
    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        pixels.close();
    }
}
