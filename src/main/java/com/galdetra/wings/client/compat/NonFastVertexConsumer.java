package com.galdetra.wings.client.compat;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Passes every vertex element on one call at a time, so buffers (and shader mods wrapping them)
 * that do not accept the packed all-in-one vertex call still get the wings.
 */
public final class NonFastVertexConsumer implements VertexConsumer {
    private final VertexConsumer out;

    private NonFastVertexConsumer(VertexConsumer out) { this.out = out; }

    public static VertexConsumer wrap(VertexConsumer out) {
        return out instanceof NonFastVertexConsumer ? out : new NonFastVertexConsumer(out);
    }

    @Override public VertexConsumer m_5483_(double x, double y, double z) { out.m_5483_(x, y, z); return this; }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { out.m_6122_(r, g, b, a); return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { out.m_7421_(u, v); return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { out.m_7122_(u, v); return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { out.m_7120_(u, v); return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { out.m_5601_(x, y, z); return this; }
    @Override public void m_5752_() { out.m_5752_(); }
    @Override public void m_7404_(int r, int g, int b, int a) { out.m_7404_(r, g, b, a); }
    @Override public void m_141991_() { out.m_141991_(); }
}
