// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.RenderStateShard, as the mod uses it. Not the real class.
package net.minecraft.client.renderer;

public abstract class RenderStateShard {
    public static class CullStateShard extends net.minecraft.client.renderer.RenderStateShard {
    }
    public static class ShaderStateShard extends net.minecraft.client.renderer.RenderStateShard {
    }
    public static class TextureStateShard extends net.minecraft.client.renderer.RenderStateShard {
    }
}
