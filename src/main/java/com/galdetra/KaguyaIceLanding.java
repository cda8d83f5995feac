/*
 * Picks and prepares landing spots on frozen ground near an origin. candidates scores a grid of
 * points around the origin by sampled height, steepness and distance, and returns up to eight
 * chunks, best first. findLanding then searches one chunk for the lowest column whose frozen
 * surface is level across the entity's footprint, using surface and safeFlatLanding. fallback
 * builds a square pad at the chunk centre when no such column is found. All methods are static and
 * share no state, and findLanding and fallback fetch the chunk before reading it.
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

public final class KaguyaIceLanding {
    private record Candidate(ChunkPos chunk, double score) {}

    private KaguyaIceLanding() {}

    /**
     * Samples a density function from the level's generator at y = 256 and scales the result
     * around 256, so a sample of -5 gives 256 + 32 * -5 = 96.
     */
    public static double predictedHeight(ServerLevel level, int x, int z) {
        double modernFrequency = level.m_7726_().m_214994_().m_224578_().f_209391_().m_207386_(
                new DensityFunction.SinglePointContext(x, 256, z));
        return 256.0 + 32.0 * modernFrequency;
    }

    public static List<ChunkPos> candidates(ServerLevel level, BlockPos origin) {
        WorldBorder border = level.m_6857_();
        // Clamps the origin to 32 blocks inside the border bounds, so the ±256 scan is centred
        // where its points can still fall inside the border.
        int centerX = (int) Math.max(border.m_61955_() + 32, Math.min(border.m_61957_() - 32, origin.m_123341_()));
        int centerZ = (int) Math.max(border.m_61956_() + 32, Math.min(border.m_61958_() - 32, origin.m_123343_()));
        ArrayList<Candidate> scored = new ArrayList<>();
        for (int x = centerX - 256; x <= centerX + 256; x += 16) {
            for (int z = centerZ - 256; z <= centerZ + 256; z += 16) {
                // Points outside the world border are skipped, so near an edge fewer than the full
                // 33 x 33 grid of points are scored.
                if (!border.m_61937_(new BlockPos(x, 100, z))) continue;
                double height = predictedHeight(level, x, z);
                double slope = 0.0;
                // Slope is the largest height difference to the points 4 blocks away on each of
                // the four horizontal sides.
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    slope = Math.max(slope, Math.abs(predictedHeight(level, x + direction.m_122429_() * 4,
                            z + direction.m_122431_() * 4) - height));
                }
                // Lower scores win: low terrain, flat ground and closeness to the origin.
                double altitude = height < 110.0 ? 0.0 : 100.0;
                double distance = Math.hypot(x - centerX, z - centerZ);
                // Example: height 100, slope 0.5 and distance 160 give 0 + 9 + 12.8 = 21.8, while
                // the same point at height 120 scores 121.8, so the altitude penalty outweighs
                // moderate slope and distance.
                scored.add(new Candidate(new ChunkPos(BlockPos.m_274561_(x, 100, z)), altitude + slope * 18.0 + distance * 0.08));
            }
        }
        scored.sort(Comparator.comparingDouble(Candidate::score));
        // The insertion-ordered set keeps the sorted order while dropping repeated chunks, and the
        // loop stops once eight distinct chunks are collected.
        LinkedHashSet<ChunkPos> chunks = new LinkedHashSet<>();
        for (Candidate candidate : scored) {
            chunks.add(candidate.chunk());
            if (chunks.size() == 8) break;
        }
        // When every point fell outside the border, the clamped centre's chunk is still returned,
        // so the list is never empty.
        if (chunks.isEmpty()) chunks.add(new ChunkPos(BlockPos.m_274561_(centerX, 100, centerZ)));
        return List.copyOf(chunks);
    }

    private static boolean frozenSurface(BlockState state) {
        return state.m_60713_(Blocks.f_50127_) || state.m_60713_(Blocks.f_50125_) || state.m_60713_(Blocks.f_50354_)
                || state.m_60713_(Blocks.f_50126_) || state.m_60713_(Blocks.f_50568_);
    }

    @Nullable
    private static Vec3 surface(ServerLevel level, int x, int z) {
        // The heightmap gives the first free y, so subtracting one gives the topmost blocking
        // block of the column.
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        BlockPos pos = new BlockPos(x, top, z);
        BlockState state = level.m_8055_(pos);
        // Only the five listed block types count as frozen ground, and the separately excluded
        // block or any block with an empty collision shape gives null.
        if (!frozenSurface(state) || state.m_60713_(Blocks.f_152499_)) return null;
        VoxelShape shape = state.m_60812_(level, pos);
        if (shape.m_83281_()) return null;
        // Feet are placed on top of the collision shape at the column centre, so a full block at y
        // 70 gives feet at y 71.0.
        return new Vec3(x + 0.5, top + shape.m_83297_(Direction.Axis.Y), z + 0.5);
    }

    public static boolean safeFlatLanding(ServerLevel level, Entity entity, Vec3 feet) {
        if (!DimensionTravel.safe(level, entity, feet)) return false;
        // The footprint grows with entity width: width 0.6 gives max(2, 1 + 1) = 2, a 5 x 5
        // square, and width 6 gives 3 + 1 = 4, a 9 x 9 square. Every column in it must be frozen
        // ground within 1.25 blocks of the feet height.
        int footprint = Math.max(2, (int) Math.ceil(entity.m_20205_() / 2.0) + 1);
        BlockPos center = BlockPos.m_274446_(feet);
        for (int dx = -footprint; dx <= footprint; dx++) {
            for (int dz = -footprint; dz <= footprint; dz++) {
                Vec3 nearby = surface(level, center.m_123341_() + dx, center.m_123343_() + dz);
                if (nearby == null || Math.abs(nearby.f_82480_ - feet.f_82480_) > 1.25) return false;
            }
        }
        return true;
    }

    @Nullable
    public static Vec3 findLanding(ServerLevel level, Entity entity, ChunkPos chunk) {
        // Fetches the chunk first so that the heightmap and block reads below see its contents.
        level.m_6325_(chunk.f_45578_, chunk.f_45579_);
        // The margin keeps the footprint check away from the chunk edges. Width 0.6 gives
        // clearance 3, so offsets 3, 5, 7, 9 and 11 are tried on each axis, 25 columns in all, and
        // a clearance of 8 or more leaves no columns and returns null.
        int clearance = Math.max(3, (int) Math.ceil(entity.m_20205_() / 2.0) + 2);
        Vec3 best = null;
        double bestHeight = Double.POSITIVE_INFINITY;
        for (int dx = clearance; dx < 16 - clearance; dx += 2) {
            for (int dz = clearance; dz < 16 - clearance; dz += 2) {
                Vec3 feet = surface(level, chunk.m_45604_() + dx, chunk.m_45605_() + dz);
                if (feet == null || !safeFlatLanding(level, entity, feet)) continue;
                // Only strictly lower feet replace the current best, so the lowest safe column
                // wins and ties keep the first one found.
                if (feet.f_82480_ < bestHeight) {
                    bestHeight = feet.f_82480_;
                    best = feet;
                }
            }
        }
        return best;
    }

    @Nullable
    public static Vec3 fallback(ServerLevel level, Entity entity, ChunkPos chunk) {
        int half = Math.max(3, (int) Math.ceil(entity.m_20205_() / 2.0) + 2);
        // Rejects entities too large for the pad: half above 7, meaning a width over 10, or a
        // height over 64.
        if (half > 7 || entity.m_20206_() > 64.0f) return null;
        level.m_6325_(chunk.f_45578_, chunk.f_45579_);
        int x = chunk.m_45604_() + 8;
        int z = chunk.m_45605_() + 8;
        int feetY = 0;
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                // Feet go two above the highest heightmap value under the square, so the pad rests
                // on the tallest column and spans over lower ones. Because feetY starts at 0, it
                // is never below 2.
                feetY = Math.max(feetY, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz) + 2);
            }
        }
        // Gives up when the entity's height plus two blocks of headroom would reach the level's
        // top height limit.
        if (feetY + entity.m_20206_() + 2.0f >= level.m_151558_()) return null;
        BlockPos feet = new BlockPos(x, feetY, z);
        // Only the two opposite corners of the pad are tested against the border.
        if (!level.m_6857_().m_61937_(feet.m_7918_(-half, 0, -half))
                || !level.m_6857_().m_61937_(feet.m_7918_(half, 0, half))) return null;
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                // Each column gets two layers, one at feetY - 2 and one at feetY - 1, set with
                // flag 2 so that clients receive the change.
                level.m_7731_(feet.m_7918_(dx, -2, dz), Blocks.f_50354_.m_49966_(), 2);
                level.m_7731_(feet.m_7918_(dx, -1, dz), Blocks.f_50127_.m_49966_(), 2);
            }
        }
        Vec3 landing = Vec3.m_82539_(feet);
        // The finished pad is checked again with safeFlatLanding, and null is returned if that
        // check fails.
        return safeFlatLanding(level, entity, landing) ? landing : null;
    }
}
