// Stand-in for Minecraft 1.20.1: com.mojang.blaze3d.platform.NativeImage, as the mod uses it. Not the real class.
// Pixels live in a Java array (ABGR, as the real one packs them); uploading to the GPU does nothing.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    /**
     * The clear flag is ignored: a Java array starts zeroed, so every image here starts cleared.
     */
    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Could not read image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < out.height; y++)
            for (int x = 0; x < out.width; x++) {
                int argb = img.getRGB(x, y);
                out.pixels[y * out.width + x] = (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
            }
        return out;
    }

    public int m_84982_() { return width; }
    public int m_85084_() { return height; }
    public int m_84985_(int x, int y) { check(x, y); return pixels[y * width + x]; }
    public void m_84988_(int x, int y, int abgr) { check(x, y); pixels[y * width + x] = abgr; }
    public void m_85054_(NativeImage from) {
        if (from.width != width || from.height != height) throw new IllegalArgumentException("Image size mismatch");
        System.arraycopy(from.pixels, 0, pixels, 0, pixels.length);
    }
    /**
     * Uploads nothing; a true close flag frees the pixels, as the real call does after its upload.
     */
    public void m_85045_(int level, boolean close) { if (close) close(); }
    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
    }
    @Override public void close() { pixels = null; }
}
