/*
 * Pixel helpers for `NativeImage`. `getABGR` swaps the lowest and third-lowest bytes of a pixel
 * value. `png` encodes an image as PNG bytes through `BufferedImage` and `ImageIO`.
 */
package com.raldenia.wardrobe.client.skins;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class ImagePixels {
    private ImagePixels() {
    }

    /**
     * Alpha and green stay in place while the other two channels swap; for example, 0x11223344
     * becomes 0x11443322.
     */
    static int getABGR(NativeImage image, int x, int y) {
        int value = image.getPixel(x, y);
        return value & 0xFF00FF00
                | (value >>> 16 & 0xFF)
                | (value & 0xFF) << 16;
    }

    static byte[] png(NativeImage image) throws IOException {
        BufferedImage buffered = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        buffered.setRGB(0, 0, image.getWidth(), image.getHeight(), image.getPixels(), 0, image.getWidth());
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // `ImageIO.write` returns false when no PNG writer is available, which becomes an
        // IOException.
        if (!ImageIO.write(buffered, "PNG", output)) {
            throw new IOException("PNG encoder unavailable");
        }
        return output.toByteArray();
    }
}
