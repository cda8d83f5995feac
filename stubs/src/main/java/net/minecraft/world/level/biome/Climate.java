// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.biome.Climate, as the mod uses it. Not the real class.
package net.minecraft.world.level.biome;

public class Climate {
    public static final class Parameter {
    }
    public static final class ParameterPoint {
    }
    // the noise sampler world generation hands a biome resolver (none runs here)
    public static final class Sampler {
    }
}
