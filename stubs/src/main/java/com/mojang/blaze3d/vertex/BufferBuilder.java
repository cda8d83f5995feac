// Stand-in for Minecraft 1.20.1: com.mojang.blaze3d.vertex.BufferBuilder, as the mod uses it. Not the real class.
// Takes vertices and draws nothing.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements com.mojang.blaze3d.vertex.VertexConsumer {
    private boolean building;
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) { building = true; }
    public boolean m_85732_() { return building; }
    public void m_231175_() { building = false; }
}
