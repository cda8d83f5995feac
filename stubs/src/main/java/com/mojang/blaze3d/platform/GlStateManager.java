// Stand-in for Minecraft 1.20.1: com.mojang.blaze3d.platform.GlStateManager, as the mod uses it. Not the real class.
// No GL context exists here: the calls do nothing.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static void _bindTexture(int id) { }

    public enum DestFactor { ONE, ONE_MINUS_SRC_ALPHA, ZERO }
    public enum SourceFactor { ONE, SRC_ALPHA, ZERO }
}
