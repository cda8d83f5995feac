// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.texture.TextureAtlasSprite, as the mod uses it. Not the real class.
// A sprite's name and its rectangle in atlas UV space.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation name;
    private final float u0, u1, v0, v1;

    public TextureAtlasSprite(ResourceLocation name, float u0, float u1, float v0, float v1) {
        this.name = name; this.u0 = u0; this.u1 = u1; this.v0 = v0; this.v1 = v1;
    }
    public ResourceLocation getName() { return name; }
    public float m_118409_() { return u0; }
    public float m_118410_() { return u1; }
    public float m_118411_() { return v0; }
    public float m_118412_() { return v1; }
    /** U at a position given in sixteenths of the sprite. */
    public float m_118367_(double u) { return u0 + (u1 - u0) * (float) u / 16F; }
    public float m_118393_(double v) { return v0 + (v1 - v0) * (float) v / 16F; }
}
