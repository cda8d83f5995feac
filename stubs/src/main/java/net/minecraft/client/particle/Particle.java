// Stand-in for Minecraft 1.20.1: net.minecraft.client.particle.Particle, as the mod uses it. Not the real class.
package net.minecraft.client.particle;

public abstract class Particle {
}
