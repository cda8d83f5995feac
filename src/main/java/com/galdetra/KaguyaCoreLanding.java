/*
 * Finds where an entity can land in a level. candidates ranks chunks near an origin from noise
 * predictions alone, without loading them. findLanding loads one chunk and looks for its lowest
 * flat rock surface, and fallback builds a two-layer platform in a chunk when no such spot exists.
 * safeFlatLanding is the shared test: a spot passes only if DimensionTravel.safe accepts it and
 * every surrounding column is rock within 1.25 blocks of the feet.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class KaguyaCoreLanding {
    /**
     * Lower scores rank first.
     */
    private record Candidate(ChunkPos chunk, double score) {}

    private KaguyaCoreLanding() {}

    public static double predictedHeight(ServerLevel level, int x, int z) {
        // Estimates the height from one density function of the generator's noise router, sampled
        // at y 256. A value of -0.5 predicts 256 - 16 = 240.
        return 256.0D + 32.0D * level.m_7726_().m_214994_()
                .m_224578_().f_209391_()
                .m_207386_(new DensityFunction.SinglePointContext(x, 256, z));
    }

    public static List<ChunkPos> candidates(ServerLevel level, BlockPos origin) {
        WorldBorder border = level.m_6857_();
        // Clamps the origin to 32 blocks inside the world border. If the border is narrower than
        // 64 blocks, the lower edge wins.
        int ox = (int) Math.max(border.m_61955_() + 32.0D,
                Math.min(border.m_61957_() - 32.0D, origin.m_123341_()));
        int oz = (int) Math.max(border.m_61956_() + 32.0D,
                Math.min(border.m_61958_() - 32.0D, origin.m_123343_()));
        ArrayList<Candidate> candidates = new ArrayList<>();
        // Samples a 33 by 33 grid at 16-block steps, reaching 256 blocks each way: 1089 points,
        // one per chunk.
        for (int dx = -256; dx <= 256; dx += 16) {
            for (int dz = -256; dz <= 256; dz += 16) {
                int x = ox + dx;
                int z = oz + dz;
                if (!border.m_61937_(new BlockPos(x, 100, z))) continue;
                double height = predictedHeight(level, x, z);
                double localRelief = 0.0D;
                // Relief is the largest height change to the four points 4 blocks away.
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    double neighbor = predictedHeight(level, x + direction.m_122429_() * 4,
                            z + direction.m_122431_() * 4);
                    localRelief = Math.max(localRelief, Math.abs(neighbor - height));
                }
                // Height still matters, but it is subordinate to terrain shape.
                // The small distance term keeps coincidental ties spread out.
                double score = (height < 140.0D ? 0.0D : 20.0D)
                        + localRelief * 24.0D + Math.hypot(dx, dz) * 0.08D;
                // Example: height 130, relief 0.5 and 32 blocks east give 0 + 12 + 2.56 = 14.56.
                // That ranks ahead of a perfectly flat point at height 150 at the origin, which
                // scores 20.
                candidates.add(new Candidate(new ChunkPos(
                        BlockPos.m_274561_(x, 100.0D, z)), score));
            }
        }
        candidates.sort(Comparator.comparingDouble(Candidate::score));
        // The linked set keeps the sorted order and drops duplicate chunks; only the 8 best are
        // kept.
        LinkedHashSet<ChunkPos> result = new LinkedHashSet<>();
        for (Candidate candidate : candidates) {
            result.add(candidate.chunk());
            if (result.size() == 8) break;
        }
        // If every sample lies outside the border, the clamped origin's chunk is the only
        // candidate.
        if (result.isEmpty()) result.add(new ChunkPos(BlockPos.m_274561_(ox, 100.0D, oz)));
        return List.copyOf(result);
    }

    /**
     * Five accepted block kinds; any other top block makes the column unusable.
     */
    private static boolean rockSurface(BlockState state) {
        return state.m_60713_(Blocks.f_50293_) || state.m_60713_(Blocks.f_50289_)
                || state.m_60713_(Blocks.f_50352_) || state.m_60713_(Blocks.f_50287_) || state.m_60713_(Blocks.f_50301_);
    }

    @Nullable
    private static Vec3 surface(ServerLevel level, int x, int z) {
        // The heightmap gives the first open y, so minus 1 is the top block.
        int groundY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        BlockPos ground = new BlockPos(x, groundY, z);
        BlockState state = level.m_8055_(ground);
        if (!rockSurface(state) || state.m_60713_(Blocks.f_152499_)) return null;
        VoxelShape shape = state.m_60812_(level, ground);
        if (shape.m_83281_()) return null;
        // Y is the top of the block's collision shape, so a full block at groundY 70 gives 71.
        return new Vec3(x + 0.5D, groundY + shape.m_83297_(Direction.Axis.Y), z + 0.5D);
    }

    public static boolean safeFlatLanding(ServerLevel level, Entity entity, Vec3 feet) {
        if (!DimensionTravel.safe(level, entity, feet)) return false;
        // Checks a square of radius max(2, ceil(width/2)+1). Width 0.6 gives 2, a 5 by 5 square of
        // 25 columns.
        int support = Math.max(2, (int) Math.ceil(entity.m_20205_() / 2.0D) + 1);
        BlockPos center = BlockPos.m_274446_(feet);
        for (int dx = -support; dx <= support; dx++)
            for (int dz = -support; dz <= support; dz++) {
                Vec3 ground = surface(level, center.m_123341_()
                        + dx, center.m_123343_() + dz);
                if (ground == null
                        || Math.abs(ground.f_82480_ - feet.f_82480_) > 1.25D) return false;
            }
        return true;
    }

    @Nullable
    public static Vec3 findLanding(ServerLevel level, Entity entity, ChunkPos pos) {
        // Loads or generates the chunk so its heightmaps and blocks are present.
        level.m_6325_(pos.f_45578_, pos.f_45579_);
        int margin = Math.max(3, (int) Math.ceil(entity.m_20205_() / 2.0D) + 2);
        Vec3 best = null;
        double bestY = Double.POSITIVE_INFINITY;
        // With the minimum margin of 3, this samples x and z at 3, 5, 7, 9 and 11, 25 points in
        // all, keeping wide entities away from chunk edges.
        for (int x = margin; x < 16 - margin; x += 2) {
            for (int z = margin; z < 16 - margin; z += 2) {
                Vec3 candidate = surface(level, pos.m_45604_() + x, pos.m_45605_() + z);
                if (candidate != null && safeFlatLanding(level, entity, candidate)
                        && candidate.f_82480_ < bestY) { best = candidate; bestY = candidate.f_82480_; }
            }
        }
        return best;
    }

    @Nullable
    public static Vec3 fallback(ServerLevel level, Entity entity, ChunkPos pos) {
        // A support above 7 means ceil(width/2) is above 5, that is, a width over 10 blocks.
        int support = Math.max(3, (int)
                Math.ceil(entity.m_20205_() / 2.0D) + 2);
        // Entities too wide or too tall for a platform get no fallback.
        if (support > 7 || entity.m_20206_() > 64.0F) return null;
        level.m_6325_(pos.f_45578_, pos.f_45579_);
        int x = pos.m_45604_() + 8, z = pos.m_45605_() + 8;
        // Starting at 0 keeps the standing height at 0 or above even where the ground is lower.
        int y = 0;
        // The standing height is two above the highest open block across the footprint, so the new
        // floor sits on or above all existing ground.
        for (int dx = -support; dx <= support; dx++)
            for (int dz = -support; dz <= support; dz++)
                y = Math.max(y, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz) + 2);
        // Rejects spots where the entity plus 2 blocks of headroom would reach the build limit.
        if (y + entity.m_20206_() + 2.0F >= level.m_151558_()) return null;
        BlockPos origin = new BlockPos(x, y, z);
        // Both corners of the footprint must be inside the border.
        if (!level.m_6857_().m_61937_(origin.m_7918_(-support, 0, -support)) || !level.m_6857_().m_61937_(origin.m_7918_(support, 0, support))) return null;
        // Two layers at y-2 and y-1 form the floor, so the feet rest at y. Flag 2 sends each
        // change to clients without neighbour updates.
        for (int dx = -support; dx <= support; dx++)
            for (int dz = -support; dz <= support; dz++) {
                level.m_7731_(origin.m_7918_(dx, -2, dz), Blocks.f_50293_.m_49966_(), 2);
                level.m_7731_(origin.m_7918_(dx, -1, dz), Blocks.f_50293_.m_49966_(), 2);
            }
        Vec3 result = Vec3.m_82539_(origin);
        // safeFlatLanding checks a radius one smaller than the platform, so every column it tests
        // lies on the new floor. The result is still null if DimensionTravel.safe rejects the
        // spot.
        return safeFlatLanding(level, entity, result) ? result : null;
    }
}
