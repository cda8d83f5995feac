// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.ClipContext, as the mod uses it. Not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid;
        this.collisionContext = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
    }

    public Vec3 m_45702_() { return from; } // getFrom
    public Vec3 m_45693_() { return to; } // getTo
    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) { // getBlockShape
        return switch (block) {
            // This stub gives FALLDAMAGE_RESETTING the collision shape; the game's gives a full
            // block for states in the fall-damage-resetting block tag and no shape otherwise.
            case COLLIDER, FALLDAMAGE_RESETTING -> state.m_60742_(level, pos, collisionContext);
            case OUTLINE -> state.m_60651_(level, pos, collisionContext);
            case VISUAL -> state.m_60771_(level, pos, collisionContext);
        };
    }
    public VoxelShape m_45698_(FluidState state, BlockGetter level, BlockPos pos) { return fluidMatters(state) ? state.m_76183_(level, pos) : net.minecraft.world.phys.shapes.Shapes.m_83040_(); } // getFluidShape
    boolean fluidMatters(FluidState state) {
        return switch (fluid) {
            case NONE -> false;
            case SOURCE_ONLY -> state.m_76170_();
            case ANY -> !state.m_76178_();
            case WATER -> state.m_76152_().m_6212_(Fluids.f_76193_) || state.m_76152_().m_6212_(Fluids.f_76192_);
        };
    }

    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
}
