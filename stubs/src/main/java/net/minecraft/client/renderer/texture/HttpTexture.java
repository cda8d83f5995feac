// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.texture.HttpTexture, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.texture;

public class HttpTexture extends net.minecraft.client.renderer.texture.SimpleTexture {
    public HttpTexture(net.minecraft.resources.ResourceLocation location) { super(location); }

    /** upload: a downloaded skin image goes to the GPU (nothing is drawn here, so nothing is uploaded). */
    private void m_118020_(com.mojang.blaze3d.platform.NativeImage image) {}
}
