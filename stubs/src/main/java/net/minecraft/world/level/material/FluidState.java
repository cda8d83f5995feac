// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.material.FluidState, as the mod uses it. Not the real class:
// a fluid type with its amount (8 = source) and whether it falls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean falling) { this.type = type; this.amount = amount; this.falling = falling; }

    public Fluid m_76152_() { return type; } // getType
    public int m_76186_() { return amount; } // getAmount
    public boolean m_76170_() { return amount == 8 && !falling; } // isSource
    public boolean m_76178_() { return type == Fluids.f_76191_; } // isEmpty
    public boolean isEmpty() { return m_76178_(); }
    public boolean m_192917_(Fluid fluid) { return type == fluid; } // is
    public boolean m_205070_(TagKey<Fluid> tag) { return type.m_205067_(tag); } // is(tag)
    public float m_76182_() { return amount / 9.0F; } // getOwnHeight
    public float m_76155_(BlockGetter level, BlockPos pos) { // getHeight: full when the same fluid lies above
        return !m_76178_() && level.m_6425_(pos.m_7494_()).m_76152_().m_6212_(type) ? 1.0F : m_76182_();
    }
    public VoxelShape m_76183_(BlockGetter level, BlockPos pos) { return m_76178_() ? Shapes.m_83040_() : Shapes.m_83048_(0, 0, 0, 1, m_76155_(level, pos), 1); } // getShape
    public BlockState m_76188_() { BlockState s = type.legacyBlock.get(); return s == null ? Blocks.f_50016_.m_49966_() : s; } // createLegacyBlock
    @Override public boolean equals(Object o) { return o instanceof FluidState f && f.type == type && f.amount == amount && f.falling == falling; }
    @Override public int hashCode() { return type.hashCode() * 31 + amount * 2 + (falling ? 1 : 0); }
}
