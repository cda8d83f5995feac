/*
 * Wraps a buffer source so each buffer it hands out forwards all vertex data unchanged except
 * colour.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

public final class FullCounterTint {
    private FullCounterTint() {}
    /** Recolors every vertex to a violet tint scaled by its brightest channel. */
    public static MultiBufferSource wrap(MultiBufferSource source) { return type -> new VertexConsumer() {
        // Each call to the wrapper fetches a fresh underlying buffer for that render type.
        final VertexConsumer out = source.m_6299_(type);
        @Override public VertexConsumer m_5483_(double x, double y, double z) { out.m_5483_(x, y, z); return this; }
        // Blue takes the brightest channel, red 180/255 and green 92/255 of it, and alpha is kept:
        // (100, 50, 20) becomes (70, 36, 100), and integer division truncates.
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { int max = Math.max(r, Math.max(g, b)); out.m_6122_(max * 180 / 255, max * 92 / 255, max, a); return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { out.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { out.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { out.m_7120_(u, v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { out.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() { out.m_5752_(); }
        // The default colour gets the same remap.
        @Override public void m_7404_(int r, int g, int b, int a) { int max = Math.max(r, Math.max(g, b)); out.m_7404_(max * 180 / 255, max * 92 / 255, max, a); }
        @Override public void m_141991_() { out.m_141991_(); }
    }; }
}
