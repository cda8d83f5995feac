// Stand-in for Minecraft 1.20.1: net.minecraft.client.particle.SingleQuadParticle, as the mod uses it. Not the real class.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Draws no quad, unlike Minecraft's class, whose render builds a quad facing the camera.
 */
public abstract class SingleQuadParticle extends net.minecraft.client.particle.Particle {
    protected float f_107663_ = 0.1F * (f_107223_.m_188501_() * 0.5F + 0.5F) * 2.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) { super(level, x, y, z); }
    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) { super(level, x, y, z, dx, dy, dz); }

    @Override public Particle m_6569_(float scale) { f_107663_ *= scale; return super.m_6569_(scale); }
    public float m_5902_(float partial) { return f_107663_; }
}
