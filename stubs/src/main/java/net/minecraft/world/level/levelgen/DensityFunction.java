// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.DensityFunction, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen;

public interface DensityFunction {
    public interface FunctionContext {
    }
    public static final class SinglePointContext implements net.minecraft.world.level.levelgen.DensityFunction.FunctionContext {
    }
}
