// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.block.model.BakedQuad, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    protected final int[] f_111292_;
    protected final int f_111293_;
    protected final Direction f_111294_;
    protected final TextureAtlasSprite f_111295_;
    private final boolean shade;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) {
        f_111292_ = vertices; f_111293_ = tintIndex; f_111294_ = direction; f_111295_ = sprite; this.shade = shade;
    }
    public int[] m_111303_() { return f_111292_; }
    public int m_111305_() { return f_111293_; }
    public Direction m_111306_() { return f_111294_; }
    public TextureAtlasSprite m_173410_() { return f_111295_; }
    public boolean m_111307_() { return shade; }
}
