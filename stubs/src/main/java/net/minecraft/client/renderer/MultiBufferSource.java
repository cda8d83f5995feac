// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.MultiBufferSource, as the mod uses it. Not the real class.
// Hands out a vertex sink per render type; the vertices go nowhere.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;

@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
        public VertexConsumer m_6299_(RenderType type) { return builders.computeIfAbsent(type, t -> new BufferBuilder()); }
        public void m_109912_(RenderType type) { builders.remove(type); }
        public void m_109911_() { builders.clear(); }
    }
}
