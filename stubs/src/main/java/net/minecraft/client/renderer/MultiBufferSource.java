// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.MultiBufferSource, as the mod uses it. Not the real class.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    public static class BufferSource implements net.minecraft.client.renderer.MultiBufferSource {
    }
}
