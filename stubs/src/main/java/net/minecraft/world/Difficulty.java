// Stand-in for Minecraft 1.20.1: net.minecraft.world.Difficulty, as the mod uses it. Not the real class.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;

    public int m_19028_() { return ordinal(); } // getId
}
