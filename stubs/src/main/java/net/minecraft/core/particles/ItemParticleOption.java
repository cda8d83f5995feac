// Stand-in for Minecraft 1.20.1: net.minecraft.core.particles.ItemParticleOption, as the mod uses it. Not the real class.
package net.minecraft.core.particles;

public class ItemParticleOption implements net.minecraft.core.particles.ParticleOptions {
}
