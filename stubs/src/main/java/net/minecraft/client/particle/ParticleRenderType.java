// Stand-in for Minecraft 1.20.1: net.minecraft.client.particle.ParticleRenderType, as the mod uses it. Not the real class.
package net.minecraft.client.particle;

public interface ParticleRenderType {
}
