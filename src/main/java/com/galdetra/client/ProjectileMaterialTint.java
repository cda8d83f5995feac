/*
 * Wraps a MultiBufferSource so that each colour written through it is recoloured to one fixed
 * tint, while positions, UVs and the other vertex data pass through unchanged.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

public final class ProjectileMaterialTint {
    private ProjectileMaterialTint() {}

    /**
     * Each render type request builds a new delegating consumer. The tint's channels are scaled by
     * the brightest incoming channel, so shading survives as brightness but the hue is replaced.
     * Example: input (200,80,40) with tint 0x80FF00 gives strength 200 and output (100,200,0),
     * with alpha passed through.
     */
    public static MultiBufferSource wrap(MultiBufferSource buffers, int color) {
        return renderType -> new VertexConsumer() {
            final VertexConsumer out = buffers.m_6299_(renderType);

            @Override public VertexConsumer m_5483_(double x, double y, double z) { out.m_5483_(x, y, z); return this; }

            @Override
            public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
                int strength = Math.max(red, Math.max(green, blue));
                out.m_6122_(strength * ((color >> 16) & 0xFF) / 255, strength * ((color >> 8) & 0xFF) / 255,
                        strength * (color & 0xFF) / 255, alpha);
                return this;
            }

            @Override public VertexConsumer m_7421_(float u, float v) { out.m_7421_(u, v); return this; }
            @Override public VertexConsumer m_7122_(int u, int v) { out.m_7122_(u, v); return this; }
            @Override public VertexConsumer m_7120_(int u, int v) { out.m_7120_(u, v); return this; }
            @Override public VertexConsumer m_5601_(float x, float y, float z) { out.m_5601_(x, y, z); return this; }
            @Override public void m_5752_() { out.m_5752_(); }
            // Applies the same recolouring, so colours set through this method are tinted as well.
            @Override public void m_7404_(int red, int green, int blue, int alpha) {
                int strength = Math.max(red, Math.max(green, blue));
                out.m_7404_(strength * ((color >> 16) & 0xFF) / 255, strength * ((color >> 8) & 0xFF) / 255,
                        strength * (color & 0xFF) / 255, alpha);
            }
            @Override public void m_141991_() { out.m_141991_(); }
        };
    }
}
