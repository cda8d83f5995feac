// Stand-in for Minecraft 1.20.1: net.minecraft.core.particles.DustParticleOptions, as the mod uses it. Not the real class.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;
    public DustParticleOptions(Vector3f color, float scale) { this.color = color; this.scale = Math.max(0.01F, Math.min(4.0F, scale)); }
    public Vector3f m_252837_() { return color; }
    private static final ParticleType<DustParticleOptions> DUST = new ParticleType<>(false) {};
    public ParticleType<DustParticleOptions> m_6012_() { return DUST; }
}
