// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.heightproviders.HeightProvider, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

public abstract class HeightProvider {
    public abstract int m_213859_(RandomSource random, WorldGenerationContext context); // sample

    // a height drawn evenly from [min, max]
    public static HeightProvider uniform(int min, int max) {
        return new HeightProvider() { @Override public int m_213859_(RandomSource r, WorldGenerationContext c) { return min + r.m_188503_(max - min + 1); } };
    }
}
