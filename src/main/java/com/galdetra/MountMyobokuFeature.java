/*
 * Places one of five random structures at a world-generation origin, after checking that the
 * origin and the corners of a 7×7 footprint sit on accepted ground. A roll of 0–9 picks the kind:
 * 0–5 a trunk with four leaf arms, 6 a tapering pillar, 7 an arch, 8 a statue on a sunk base, 9 a
 * walled pond. Most writes go through put, which skips positions it may not write or cannot
 * overwrite. Only the pond's basin writes directly, and only the pond can still decline after the
 * roll, in which case the placement reports false.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.Fluids;

public final class MountMyobokuFeature extends Feature<NoneFeatureConfiguration> {
    public MountMyobokuFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_(); BlockPos origin = context.m_159777_(); RandomSource random = context.m_225041_();
        // Rejects the spot unless the origin state passes m_60795_, the block below is ground, and
        // origin y plus 27 stays below m_151558_, which leaves headroom for the tallest tree.
        if (!level.m_8055_(origin).m_60795_() || !ground(level.m_8055_(origin.m_7495_())) || origin.m_123342_() + 27 >= level.m_151558_()) return false;
        // each corner of the footprint needs ground within three blocks below
        for (int dx : new int[] {-3, 3}) for (int dz : new int[] {-3, 3}) {
            boolean found = false;
            // Any one of y offsets -1, -2 or -3 is enough, so a corner up to three blocks downhill
            // still passes.
            for (int y = -1; y >= -3; y--) found |= ground(level.m_8055_(origin.m_7918_(dx, y, dz)));
            if (!found) return false;
        }
        // The tree gets six chances in ten and every other kind one in ten.
        int kind = random.m_188503_(10);
        if (kind < 6) plant(level, origin, random);
        else if (kind == 6) pillar(level, origin, random);
        else if (kind == 7) arch(level, origin);
        else if (kind == 8) statue(level, origin);
        else return pond(level, origin);
        return true;
    }

    private static boolean ground(BlockState state) {
        // Accepts a state in either tag or equal to either listed block; the same test guards the
        // footprint and the pond basin.
        return state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13061_)
            || state.m_60713_(Blocks.f_50129_) || state.m_60713_(Blocks.f_152544_);
    }

    // places only where the chunk is writable and the existing block can be overwritten
    private static void put(WorldGenLevel level, BlockPos pos, BlockState state) {
        if (!level.m_180807_(pos)) return;
        BlockState old = level.m_8055_(pos);
        if (old.m_60795_() || old.m_247087_() || old.m_204336_(BlockTags.f_13035_)) level.m_7731_(pos, state, 2);
    }

    private static void plant(WorldGenLevel level, BlockPos base, RandomSource random) {
        // Height runs 10–18 and arm length runs 5–7; the trunk is doubled by a column at x+1 that
        // stops three blocks short of the top.
        int height = 10 + random.m_188503_(9); int floor = 5 + random.m_188503_(3);
        BlockState trunk = Blocks.f_50182_.m_49966_();
        BlockState canopy = Blocks.f_50053_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
        for (int y = 0; y <= height; y++) {
            put(level, base.m_6630_(y), trunk);
            if (y < height - 2) put(level, base.m_7918_(1, y, 0), trunk);
        }
        // four arms of leaves spreading from the top, drooping towards their tips
        for (int arm = 0; arm < 4; arm++) for (int t = 0; t <= floor; t++) {
            // With floor 5, t = 0..5 gives widths 0,0,1,1,1,0 and heights height+1 for t ≤ 2, then
            // height, height-1, height-2, so each arm bulges in the middle and droops at its tip.
            int width = Math.max(0, Math.min(t, floor - t + 1) / 2);
            int y = height + (t < 3 ? 1 : 0) - Math.max(0, t - floor + 2);
            for (int off = -width; off <= width; off++) {
                // Arms 0 and 1 run along +x and -x with their width spread over z; arms 2 and 3
                // run along +z and -z with width over x.
                int x = arm < 2 ? t * (arm == 0 ? 1 : -1) : off;
                int z = arm >= 2 ? t * (arm == 2 ? 1 : -1) : off;
                put(level, base.m_7918_(x, y, z), canopy);
                // Only on an arm's centre line, for t from 2 to floor-1, is a block set just above
                // the leaf.
                if (off == 0 && t > 1 && t < floor) put(level, base.m_7918_(x, y + 1, z), Blocks.f_152544_.m_49966_());
            }
        }
        // Half the time a 3×3 layer goes two above the trunk top, with one more block centred
        // above it.
        if (random.m_188499_()) {
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) put(level, base.m_7918_(x, height + 2, z), Blocks.f_50293_.m_49966_());
            put(level, base.m_6630_(height + 3), Blocks.f_50291_.m_49966_());
        }
    }

    private static void pillar(WorldGenLevel level, BlockPos base, RandomSource random) {
        int top = 13 + random.m_188503_(12);
        for (int y = -3; y < top; y++) {
            // Radius is 3 below y=3, 1 in the top three layers, 2 between; the r²+1 test lets
            // radius 2 include (1,2) but not (2,2).
            int radius = y < 3 ? 3 : y > top - 4 ? 1 : 2;
            // Top layer and every layer at y = 0, 5, 10, 15 or 20 get their own block; the pillar
            // starts three below the base.
            Block block = y == top - 1 ? Blocks.f_152544_ : y % 5 == 0 ? Blocks.f_50291_ : Blocks.f_50352_;
            for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++)
                if (x * x + z * z <= radius * radius + 1) put(level, base.m_7918_(x, y, z), block.m_49966_());
        }
    }

    private static void statue(WorldGenLevel level, BlockPos base) {
        BlockState granite = Blocks.f_50079_.m_49966_();
        // A 7×5 base from y=-3 to 0, then a 5×4×3 body whose z=-1 face has a different block at
        // y=3, side walls at x=±3 and paired blocks at y=5.
        for (int x = -3; x <= 3; x++) for (int z = -2; z <= 2; z++) for (int y = -3; y <= 0; y++)
            put(level, base.m_7918_(x, y, z), Blocks.f_50222_.m_49966_());
        for (int y = 1; y <= 4; y++) for (int x = -2; x <= 2; x++) for (int z = -1; z <= 1; z++)
            put(level, base.m_7918_(x, y, z), y == 3 && z == -1 ? Blocks.f_152589_.m_49966_() : granite);
        for (int side : new int[] {-1, 1}) {
            for (int z = -2; z <= 2; z++) for (int y = 1; y <= 2; y++) put(level, base.m_7918_(side * 3, y, z), granite);
            put(level, base.m_7918_(side * 2, 5, 0), granite);
            put(level, base.m_7918_(side * 2, 5, -1), Blocks.f_50225_.m_49966_());
        }
    }

    private static void arch(WorldGenLevel level, BlockPos base) {
        for (int x = -6; x <= 6; x++) {
            // Top traces a half-ellipse of width 12 and rise 6 above y=5: x=0 gives 11, x=±3 gives
            // 5+round(5.196)=10, x=±6 gives 5.
            int top = 5 + (int) Math.round(6 * Math.sqrt(Math.max(0, 1 - x * x / 36.0)));
            // Columns with |x| ≥ 5 reach down to y=-3 as legs; inner columns are only three blocks
            // thick.
            int bottom = Math.abs(x) >= 5 ? -3 : top - 2;
            for (int y = bottom; y <= top; y++) for (int z = -1; z <= 1; z++)
                put(level, base.m_7918_(x, y, z), (y == top ? Blocks.f_152544_ : Blocks.f_50352_).m_49966_());
        }
    }

    private static boolean pond(WorldGenLevel level, BlockPos base) {
        // Aborts before writing anything unless every cell of the radius-4 disc one below the
        // origin is ground and the cell beneath it passes m_180807_.
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) if (x * x + z * z <= 16) {
            BlockPos pos = base.m_7918_(x, -1, z);
            if (!level.m_180807_(pos.m_7495_()) || !ground(level.m_8055_(pos))) return false;
        }
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) {
            int d = x * x + z * z;
            if (d > 16) continue;
            BlockPos pos = base.m_7918_(x, -1, z);
            level.m_7731_(pos.m_7495_(), Blocks.f_50129_.m_49966_(), 2);
            // These writes bypass put and overwrite anything; cells with d > 9 (e.g. (3,1), d=10)
            // take the rim block, the rest take the same block later used for the source.
            level.m_7731_(pos, (d > 9 ? Blocks.f_152544_ : Blocks.f_49990_).m_49966_(), 2);
            // Scattered cells such as (0,0), (1,2) and (-1,1) get a block on top.
            if (d < 8 && (x + z) % 3 == 0) put(level, pos.m_7494_(), Blocks.f_50196_.m_49966_());
        }
        for (int y = 0; y <= 6; y++) for (int x = -2; x <= 2; x++) {
            put(level, base.m_7918_(x, y, 3), Blocks.f_50079_.m_49966_());
            // The front layer at z=2 skips x=0, leaving the column where the source sits at y=6.
            if (x != 0) put(level, base.m_7918_(x, y, 2), Blocks.f_50079_.m_49966_());
        }
        // water source at the top of the wall, ticked so it starts flowing
        BlockPos source = base.m_7918_(0, 6, 2);
        put(level, source, Blocks.f_49990_.m_49966_());
        level.m_186469_(source, Fluids.f_76193_, 5);
        return true;
    }
}
