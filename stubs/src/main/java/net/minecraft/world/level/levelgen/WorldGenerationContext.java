// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.WorldGenerationContext, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen;


public class WorldGenerationContext {
    private final int minY, height;

    public WorldGenerationContext(int minY, int height) { this.minY = minY; this.height = height; }

    public int m_142201_() { return minY; } // getMinGenY
    public int m_142208_() { return height; } // getGenDepth
}
