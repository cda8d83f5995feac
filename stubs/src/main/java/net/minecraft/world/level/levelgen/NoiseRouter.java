// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.NoiseRouter, as the mod uses it. Not the real class:
// only the depth function; without noise terrain here it is flat (zero everywhere).
package net.minecraft.world.level.levelgen;

public class NoiseRouter {
    private final DensityFunction depth;

    public NoiseRouter(DensityFunction depth) { this.depth = depth; }

    public DensityFunction f_209391_() { return depth; } // depth
}
