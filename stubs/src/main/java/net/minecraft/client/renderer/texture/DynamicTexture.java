// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.texture.DynamicTexture, as the mod uses it. Not the real class.
// A texture that owns a NativeImage.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends net.minecraft.client.renderer.texture.AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage image) { this.pixels = image; }
    public DynamicTexture(int width, int height, boolean clear) { this.pixels = new NativeImage(width, height, clear); }

    public NativeImage m_117991_() { return pixels; }
    public void m_117985_() { m_117966_(); }
    public void m_117988_(NativeImage image) { if (pixels != null) pixels.close(); pixels = image; }
    @Override public void close() {
        if (pixels != null) { pixels.close(); pixels = null; }
        super.close();
    }
}
