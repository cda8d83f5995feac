/*
 * Holds the Ryuchi cave biome key, one climate parameter point for it, and a routine that rewrites
 * biome cells inside an ellipsoid chamber of an existing chunk. paintChamber pads the chamber by
 * 12 blocks and skips chunks and sections outside that padded box. It then rebuilds each remaining
 * section's biomes, keeping the old biome outside the chamber.
 */
package com.galdetra;

import com.mojang.datafixers.util.Pair;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.levelgen.Heightmap;

public final class RyuchiCaveBiome {
    public static final ResourceKey<Biome> KEY = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("galdetra", "ryuchi_cave"));

    private RyuchiCaveBiome() {}

    public static void paintChamber(ChunkAccess chunk, Holder<Biome> biome, double x, double y, double z, double radius, double height) {
        // Biome cells are 4 blocks wide, so block coordinates shift right by 2 to give quart
        // coordinates; for example, chunk minimum X 32 gives quart 8.
        int minQuartX = chunk.m_7697_().m_45604_() >> 2;
        int minQuartZ = chunk.m_7697_().m_45605_() >> 2;
        double paddedRadius = radius + 12.0;
        double paddedHeight = height + 12.0;
        if (chunk.m_7697_().m_45604_() > x + paddedRadius || chunk.m_7697_().m_45608_() < x - paddedRadius
                || chunk.m_7697_().m_45605_() > z + paddedRadius || chunk.m_7697_().m_45609_() < z - paddedRadius) {
            return;
        }
        // For example, y 30 and height 20 give a floor of 30 - 13 - 12 = 5.
        double floor = y - height * 0.65 - 12.0;
        for (int index = 0; index < chunk.m_151559_(); index++) {
            int minQuartY = chunk.m_151568_(index) * 4;
            // A section spans 4 quarts, or 16 blocks; it is skipped when its top, (minQuartY + 4)
            // * 4, lies below floor or its bottom lies above y + paddedHeight.
            if ((minQuartY + 4) * 4 < floor || minQuartY * 4 > y + paddedHeight) continue;
            LevelChunkSection section = chunk.m_183278_(index);
            // The snapshot is taken before the rewrite, so cells outside the chamber can be copied
            // back unchanged.
            PalettedContainerRO<Holder<Biome>> previous = section.m_187996_();
            section.m_280631_((quartX, quartY, quartZ, sampler) -> {
                double bx = quartX * 4 + 2;
                double by = quartY * 4 + 2;
                double bz = quartZ * 4 + 2;
                double nx = (bx - x) / paddedRadius;
                double ny = (by - y) / paddedHeight;
                double nz = (bz - z) / paddedRadius;
                int surface = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, (int) bx & 15, (int) bz & 15);
                // A cell centre counts when it is at or above floor, more than 8 blocks below the
                // column's WORLD_SURFACE height, and inside the padded ellipsoid.
                if (by >= floor && by < surface - 8 && nx * nx + ny * ny + nz * nz < 1.0) return biome;
                // Absolute quart coordinates are reduced with & 3 to the 0..3 index within this
                // section's snapshot.
                return previous.m_63087_(quartX & 3, quartY & 3, quartZ & 3);
            }, null, minQuartX, minQuartY, minQuartZ);
        }
    }

    public static void addClimate(Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> output) {
        output.accept(Pair.of(Climate.m_186798_(
                Climate.Parameter.m_186822_(0.30f, 0.65f),
                Climate.Parameter.m_186822_(-0.40f, -0.10f),
                Climate.Parameter.m_186822_(0.20f, 0.70f),
                Climate.Parameter.m_186822_(0.00f, 0.50f),
                Climate.Parameter.m_186822_(0.35f, 0.85f),
                Climate.Parameter.m_186822_(0.30f, 0.65f),
                0.0f), KEY));
    }
}
