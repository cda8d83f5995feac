// Stand-in for Minecraft 1.20.1: net.minecraft.client.particle.TextureSheetParticle, as the mod uses it. Not the real class.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class TextureSheetParticle extends net.minecraft.client.particle.SingleQuadParticle {
    protected TextureAtlasSprite f_108321_;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) { super(level, x, y, z); }
    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) { super(level, x, y, z, dx, dy, dz); }

    protected void m_108337_(TextureAtlasSprite sprite) { f_108321_ = sprite; }
    public void m_108335_(SpriteSet sprites) { m_108337_(sprites.m_213979_(f_107223_)); }
    public void m_108339_(SpriteSet sprites) { if (!f_107220_) m_108337_(sprites.m_5819_(f_107224_, f_107225_)); }
}
