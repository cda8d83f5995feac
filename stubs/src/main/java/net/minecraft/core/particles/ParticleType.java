// Stand-in for Minecraft 1.20.1: net.minecraft.core.particles.ParticleType, as the mod uses it. Not the real class.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;
    protected ParticleType(boolean overrideLimiter) { this.overrideLimiter = overrideLimiter; }
}
