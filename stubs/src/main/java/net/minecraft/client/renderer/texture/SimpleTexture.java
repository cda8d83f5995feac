// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.texture.SimpleTexture, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.texture;

public class SimpleTexture extends net.minecraft.client.renderer.texture.AbstractTexture {
    public static class TextureImage {
    }
}
