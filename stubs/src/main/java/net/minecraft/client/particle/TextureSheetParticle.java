// Stand-in for Minecraft 1.20.1: net.minecraft.client.particle.TextureSheetParticle, as the mod uses it. Not the real class.
package net.minecraft.client.particle;

public abstract class TextureSheetParticle extends net.minecraft.client.particle.SingleQuadParticle {
}
