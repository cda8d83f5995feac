// Stand-in for Minecraft 1.20.1: net.minecraft.client.particle.ParticleRenderType, as the mod uses it. Not the real class.
// Begin and end set up drawing state; here they do nothing unless a mod type says otherwise.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    ParticleRenderType f_107429_ = new ParticleRenderType() { public String toString() { return "TERRAIN_SHEET"; } };
    ParticleRenderType f_107430_ = new ParticleRenderType() { public String toString() { return "PARTICLE_SHEET_OPAQUE"; } };
    ParticleRenderType f_107431_ = new ParticleRenderType() { public String toString() { return "PARTICLE_SHEET_TRANSLUCENT"; } };
    ParticleRenderType f_107432_ = new ParticleRenderType() { public String toString() { return "PARTICLE_SHEET_LIT"; } };
    ParticleRenderType f_107433_ = new ParticleRenderType() { public String toString() { return "CUSTOM"; } };
    ParticleRenderType f_107434_ = new ParticleRenderType() { public String toString() { return "NO_RENDER"; } };

    default void m_6505_(BufferBuilder buffer, TextureManager textures) { }
    default void m_6294_(Tesselator tesselator) { }
}
