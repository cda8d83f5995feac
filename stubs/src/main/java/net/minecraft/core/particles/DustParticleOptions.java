// Stand-in for Minecraft 1.20.1: net.minecraft.core.particles.DustParticleOptions, as the mod uses it. Not the real class.
package net.minecraft.core.particles;

public class DustParticleOptions implements net.minecraft.core.particles.ParticleOptions {
}
