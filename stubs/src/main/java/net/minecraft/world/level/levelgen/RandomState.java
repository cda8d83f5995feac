// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.RandomState, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public class RandomState {
    private final Climate.Sampler sampler = new Climate.Sampler();
    private final NoiseRouter router = new NoiseRouter(c -> 0.0);

    public NoiseRouter m_224578_() { return router; } // router
    public Climate.Sampler m_224579_() { return sampler; } // sampler
}
