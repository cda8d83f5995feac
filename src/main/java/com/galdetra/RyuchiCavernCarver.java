/*
 * A world carver that carves one large chamber per accepted start, only where the Ryuchi Cave
 * biome is found, and then paints that biome over it. It picks a random centre in the origin
 * chunk, falls back to probing the same column for the biome, and gives up if nothing matches.
 * Carving goes through the base class's ellipsoid routine with a fixed-block aquifer and a skip
 * test that leaves a flat floor, and RyuchiCaveBiome.paintChamber then reuses the same centre and
 * sizes.
 */
package com.galdetra;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.carver.CarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.WorldCarver;

public final class RyuchiCavernCarver extends WorldCarver<CarverConfiguration> {
    // Fills every carved block with air and never schedules fluid updates
    private static final Aquifer DRY_INTERIOR = new Aquifer() {
        @Override public BlockState m_207104_(DensityFunction.FunctionContext pos, double density) { return Blocks.f_50627_.m_49966_(); }
        @Override public boolean m_142203_() { return false; }
    };

    public RyuchiCavernCarver() { super(CarverConfiguration.f_159087_.codec()); }

    @Override public int m_65073_() { return 6; }
    @Override public boolean m_214133_(CarverConfiguration config, RandomSource random) { return random.m_188501_() < config.f_67859_; }

    @Override
    public boolean m_213788_(CarvingContext context, CarverConfiguration config, ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomes, RandomSource random, Aquifer aquifer, ChunkPos origin, CarvingMask mask) {
        // x and z fall at a random block column of the origin chunk; y comes from the configured
        // height provider.
        double x = origin.m_151382_(random.m_188503_(16));
        double y = config.f_159088_.m_213859_(random, context);
        double z = origin.m_151391_(random.m_188503_(16));
        boolean locallyRyuchi = biomes.apply(BlockPos.m_274561_(x, y, z)).m_203565_(RyuchiCaveBiome.KEY);
        // Off-biome spots get a second chance: the same column is probed at y -24, -20, ..., 16
        // (11 heights), and the first match becomes the new centre.
        if (!locallyRyuchi) {
            for (int optionalY = -24; optionalY <= 16; optionalY += 4) {
                if (biomes.apply(BlockPos.m_274561_(x, optionalY, z)).m_203565_(RyuchiCaveBiome.KEY)) { y = optionalY; locallyRyuchi = true; break; }
            }
        }
        if (!locallyRyuchi) return false;

        // Radius is 56 plus 0..16, so 56..72 blocks, far wider than one chunk, which means one
        // chamber spans many chunks.
        double radius = 56 + random.m_188503_(17);
        double height = 32.0F * config.f_159089_.m_214084_(random);
        // Skip the flattened floor and everything outside the ellipsoid
        boolean carved = m_190753_(
                context, config, chunk, biomes, DRY_INTERIOR, x, y, z, radius, height, mask,
                (biomeContext, scaledX, scaledY, scaledZ, blockY) -> scaledY <= -0.65D || scaledX * scaledX + scaledY * scaledY + scaledZ * scaledZ >= 1.0D);
        // The holder sampled at the final centre matched the Ryuchi key above, so the painted
        // biome is Ryuchi Cave; the carving result is returned either way.
        RyuchiCaveBiome.paintChamber(chunk, biomes.apply(BlockPos.m_274561_(x, y, z)), x, y, z, radius, height);
        return carved;
    }
}
