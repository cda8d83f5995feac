// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.LightTexture, as the mod uses it. Not the real class.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int f_173040_ = 0xF000F0;
    public static final int f_173041_ = 15;

    public static int m_109885_(int block, int sky) { return block << 4 | sky << 20; }
    public static int m_109883_(int packed) { return packed >> 4 & 0xFFFF; }
    public static int m_109894_(int packed) { return packed >> 20 & 0xFFFF; }
}
