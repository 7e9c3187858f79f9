/* Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage (the game can't be fetched here): an RGBA image in memory; only the
   members this mod calls. Pixels are kept as ints in ABGR order (alpha in the top byte, red in the lowest); getPixel and getPixels
   hand them out as ARGB, setPixelABGR takes ABGR. PNGs are decoded with ImageIO. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private final int width;
    private final int height;
    private int[] abgr;

    /** A transparent image (all zero pixels); the calloc flag only mattered for native memory. */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.abgr = new int[width * height];
    }

    /** Reads a PNG; anything else (or a broken PNG) is an IOException. */
    public static NativeImage read(InputStream input) throws IOException {
        byte[] data = input.readAllBytes();
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (data.length <= i || data[i] != PNG_SIGNATURE[i]) {
                throw new IOException("Bad PNG signature");
            }
        }
        BufferedImage decoded;
        try {
            decoded = ImageIO.read(new ByteArrayInputStream(data));
        } catch (RuntimeException e) {
            throw new IOException("Could not decode PNG", e);
        }
        if (decoded == null) {
            throw new IOException("Could not decode PNG");
        }
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                image.abgr[y * image.width + x] = swapRedBlue(decoded.getRGB(x, y));
            }
        }
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The pixel as ARGB. */
    public int getPixel(int x, int y) {
        return swapRedBlue(pixels()[index(x, y)]);
    }

    public void setPixelABGR(int x, int y, int abgr) {
        pixels()[index(x, y)] = abgr;
    }

    /** All pixels as ARGB, row by row. */
    public int[] getPixels() {
        int[] source = pixels();
        int[] argb = new int[source.length];
        for (int i = 0; i < source.length; i++) {
            argb[i] = swapRedBlue(source[i]);
        }
        return argb;
    }

    @Override
    public void close() {
        abgr = null;
    }

    private int[] pixels() {
        if (abgr == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return abgr;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return y * width + x;
    }

    /** ARGB <-> ABGR: the lowest and third bytes trade places. */
    private static int swapRedBlue(int value) {
        return value & 0xFF00FF00 | (value >>> 16 & 0xFF) | (value & 0xFF) << 16;
    }
}
