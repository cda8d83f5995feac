// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.Aquifer, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public interface Aquifer {
    BlockState m_207104_(DensityFunction.FunctionContext context, double density); // computeSubstance
    boolean m_142203_(); // shouldScheduleFluidUpdate
}
