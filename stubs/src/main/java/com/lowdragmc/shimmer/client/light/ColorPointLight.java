// Stand-in for Shimmer (Forge 1.20.1): com.lowdragmc.shimmer.client.light.ColorPointLight, as the mod uses it. Not the real class.
// A coloured point light the LightManager keeps until it is removed; nothing is drawn.
package com.lowdragmc.shimmer.client.light;

public class ColorPointLight {
    private final LightManager manager;
    public float x, y, z, r, g, b, a, radius;
    public boolean enable = true;

    ColorPointLight(LightManager manager, float x, float y, float z, int color, float radius) {
        this.manager = manager;
        setPos(x, y, z);
        setColor(color);
        this.radius = radius;
    }

    public void setPos(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    /** ARGB. */
    public void setColor(int color) {
        a = (color >>> 24 & 0xFF) / 255F; r = (color >> 16 & 0xFF) / 255F; g = (color >> 8 & 0xFF) / 255F; b = (color & 0xFF) / 255F;
    }

    public void setEnable(boolean enable) { this.enable = enable; }

    public boolean isRemoved() { return !manager.lights().contains(this); }

    public void remove() { manager.removeLight(this); }
}
