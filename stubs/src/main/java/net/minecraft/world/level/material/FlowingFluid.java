// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.material.FlowingFluid, as the mod uses it. Not the real class.
package net.minecraft.world.level.material;

public abstract class FlowingFluid extends Fluid {
    FlowingFluid source, flowing;

    @Override public FluidState m_76145_() { return this == source ? m_76068_(false) : m_75953_(7, false); }
    /** canSpreadTo: this fluid may flow into air (fluids do not tick here, so nothing spreads yet). */
    protected boolean m_75977_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos from, net.minecraft.world.level.block.state.BlockState fromState, net.minecraft.core.Direction direction,
                               net.minecraft.core.BlockPos to, net.minecraft.world.level.block.state.BlockState toState, FluidState toFluid, Fluid fluid) {
        return toState.m_60795_();
    }
    public Fluid m_5615_() { return source; } // getSource
    public Fluid m_5613_() { return flowing; } // getFlowing
    public FluidState m_76068_(boolean falling) { return new FluidState(source, 8, falling); } // getSource(falling)
    public FluidState m_75953_(int amount, boolean falling) { return new FluidState(flowing, amount, falling); } // getFlowing(amount, falling)
}
