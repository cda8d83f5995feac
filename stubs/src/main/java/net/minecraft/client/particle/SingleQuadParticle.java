// Stand-in for Minecraft 1.20.1: net.minecraft.client.particle.SingleQuadParticle, as the mod uses it. Not the real class.
package net.minecraft.client.particle;

public abstract class SingleQuadParticle extends net.minecraft.client.particle.Particle {
}
