// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.BlockGetter (with LevelHeightAccessor's members), as the mod uses it. Not the real class.
// A getter that holds no blocks reads air everywhere; Level and the mod's views override the lookups.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    default BlockEntity m_7702_(BlockPos pos) { return null; } // getBlockEntity
    default BlockState m_8055_(BlockPos pos) { return Blocks.f_50016_.m_49966_(); } // getBlockState
    default FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); } // getFluidState
    default int m_7146_(BlockPos pos) { return m_8055_(pos).m_60791_(); } // getLightEmission

    // height (LevelHeightAccessor)
    default int m_141928_() { return 384; } // getHeight
    /**
     * The height 384 and floor -64 are fixed here for every getter; in the game these are
     * abstract, and each level reports its own dimension's values.
     */
    default int m_141937_() { return -64; } // getMinBuildHeight
    default int m_151558_() { return m_141937_() + m_141928_(); } // getMaxBuildHeight
    default boolean m_151562_(int y) { return y < m_141937_() || y >= m_151558_(); } // isOutsideBuildHeight
    default boolean m_151570_(BlockPos pos) { return m_151562_(pos.m_123342_()); } // isOutsideBuildHeight
    default int m_151560_() { return m_141937_() >> 4; } // getMinSection
    default int m_151561_() { return ((m_151558_() - 1) >> 4) + 1; } // getMaxSection
    default int m_151559_() { return m_151561_() - m_151560_(); } // getSectionsCount
    default int m_151564_(int y) { return (y >> 4) - m_151560_(); } // getSectionIndex
    default int m_151568_(int index) { return index + m_151560_(); } // getSectionYFromSectionIndex

    // steps block by block along the context's segment; the first block (or fluid) shape it enters is the hit
    default BlockHitResult m_45547_(ClipContext ctx) { // clip
        Vec3 from = ctx.m_45702_(), to = ctx.m_45693_();
        Vec3 d = to.m_82546_(from);
        if (d.m_82556_() == 0) return BlockHitResult.m_82426_(to, Direction.UP, BlockPos.m_274446_(to));
        int x = Mth.m_14107_(from.f_82479_), y = Mth.m_14107_(from.f_82480_), z = Mth.m_14107_(from.f_82481_);
        int endX = Mth.m_14107_(to.f_82479_), endY = Mth.m_14107_(to.f_82480_), endZ = Mth.m_14107_(to.f_82481_);
        int sx = (int) Math.signum(d.f_82479_), sy = (int) Math.signum(d.f_82480_), sz = (int) Math.signum(d.f_82481_);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / d.f_82479_), tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / d.f_82480_), tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / d.f_82481_);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The walk stops after 4096 blocks and reports a miss; the game's traversal has no such
        // cap.
        for (int steps = 0; steps < 4096; steps++) {
            BlockPos pos = cursor.m_122178_(x, y, z).m_7949_();
            BlockState state = m_8055_(pos);
            BlockHitResult hit = null;
            VoxelShape shape = ctx.m_45694_(state, this, pos);
            if (!shape.m_83281_()) hit = shape.m_83220_(from, to, pos);
            if (ctx.fluidMatters(m_6425_(pos))) {
                BlockHitResult fluidHit = ctx.m_45698_(m_6425_(pos), this, pos).m_83220_(from, to, pos);
                if (fluidHit != null && (hit == null || from.m_82557_(fluidHit.m_82450_()) < from.m_82557_(hit.m_82450_()))) hit = fluidHit;
            }
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tx <= ty && tx <= tz) { if (tx > 1) break; x += sx; tx += tdx; }
            else if (ty <= tz) { if (ty > 1) break; y += sy; ty += tdy; }
            else { if (tz > 1) break; z += sz; tz += tdz; }
        }
        return BlockHitResult.m_82426_(to, Direction.m_122366_(-d.f_82479_, -d.f_82480_, -d.f_82481_), BlockPos.m_274446_(to));
    }

    // the first block on the segment whose state the context's predicate accepts
    default BlockHitResult m_151353_(ClipBlockStateContext ctx) { // isBlockInLine
        Vec3 from = ctx.m_151405_(), to = ctx.m_151406_();
        Vec3 d = to.m_82546_(from);
        // Points are sampled at most a quarter block apart, so a block the segment crosses only at
        // an edge or corner can be skipped; the game visits every block the segment passes
        // through.
        int n = Math.max(1, (int) Math.ceil(d.m_82553_() * 4));
        BlockPos last = null;
        for (int i = 0; i <= n; i++) {
            Vec3 p = from.m_165921_(to, (double) i / n);
            BlockPos pos = BlockPos.m_274446_(p);
            if (pos.equals(last)) continue;
            last = pos;
            if (ctx.m_151407_().test(m_8055_(pos))) return new BlockHitResult(p, Direction.m_122366_(-d.f_82479_, -d.f_82480_, -d.f_82481_), pos, false);
        }
        return BlockHitResult.m_82426_(to, Direction.m_122366_(-d.f_82479_, -d.f_82480_, -d.f_82481_), BlockPos.m_274446_(to));
    }
}
