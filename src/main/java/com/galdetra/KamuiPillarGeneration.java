/*
 * Places one tall 6 by 6 block pillar in roughly two of every three chunks of the kamui dimension,
 * keyed deterministically on world seed and chunk position. A saved data set of chunk keys makes
 * sure each chunk is processed only once, on its first load. findNearestPillarLanding replays the
 * same random draws to predict where each pillar stands without scanning blocks, generating a
 * pillar on the spot if one is absent, and returns a spot with two air blocks above the first
 * suitable top. Both sides depend on the seed formula and the order of random calls matching
 * exactly.
 */
package com.galdetra;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KamuiPillarGeneration {
    private static final ResourceKey<Level> KAMUI_DIMENSION = ResourceKey.m_135785_(
        Registries.f_256858_, new ResourceLocation("galdetra", "kamui"));
    private static final String SAVED_DATA_NAME = "galdetra_kamui_pillars_v3";

    private KamuiPillarGeneration() {
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
            || level.m_46472_() != KAMUI_DIMENSION
            || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }

        GeneratedChunks generated = level.m_8895_().m_164861_(
            GeneratedChunks::load,
            GeneratedChunks::new,
            SAVED_DATA_NAME);

        // A false return means this chunk key was already recorded, so pillars are never placed
        // twice.
        if (!generated.markGenerated(chunk.m_7697_().m_45588_())) {
            return;
        }

        generatePillars(level, chunk);
        // Marks the chunk as changed so the placed blocks are saved.
        chunk.m_8092_(true);
    }

    private static void generatePillars(ServerLevel level, LevelChunk chunk) {
        ChunkPos chunkPos = chunk.m_7697_();
        // The same formula appears in findNearestPillarLanding; changing one without the other
        // makes landings miss their pillars.
        long seed = level.m_7328_()
            ^ chunkPos.f_45578_ * 341873128712L
            ^ chunkPos.f_45579_ * 132897987541L
            ^ 0x4b414d55494cL;
        RandomSource random = RandomSource.m_216335_(seed);

        // One in three chunks gets no pillar.
        if (random.m_188503_(3) == 0) {
            return;
        }

        // An offset of 1 to 9 keeps the 6-wide pillar inside the chunk: at most 9 plus 5 gives
        // local coordinate 14.
        int startX = chunkPos.m_45604_() + 1 + random.m_188503_(9);
        int startZ = chunkPos.m_45605_() + 1 + random.m_188503_(9);
        int baseY = 6 + random.m_188503_(13);
        // Base 6 to 18 and height 28 to 70; for example base 10 and height 40 give a top of 50,
        // clamped to one below the build limit.
        int height = 28 + random.m_188503_(43);
        int topY = Math.min(level.m_151558_() - 1, baseY + height);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int x = startX; x < startX + 6; x++) {
            for (int z = startZ; z < startZ + 6; z++) {
                for (int y = baseY; y <= topY; y++) {
                    cursor.m_122178_(x, y, z);
                    chunk.m_6978_(cursor, Blocks.f_50069_.m_49966_(), false);
                }
            }
        }
    }

    @Nullable
    public static BlockPos findNearestPillarLanding(ServerLevel level, int blockX, int blockZ) {
        // Converts block coordinates to chunk coordinates to start the ring search.
        int centerChunkX = SectionPos.m_123171_(blockX);
        int centerChunkZ = SectionPos.m_123171_(blockZ);

        for (int radius = 0; radius <= 32; radius++) {
            for (int offsetX = -radius; offsetX <= radius; offsetX++) {
                for (int offsetZ = -radius; offsetZ <= radius; offsetZ++) {
                    // Past radius 0, only chunks on the square ring's edge are visited, so each
                    // chunk is checked once.
                    if (radius > 0 && Math.abs(offsetX) != radius && Math.abs(offsetZ) != radius) {
                        continue;
                    }

                    int chunkX = centerChunkX + offsetX;
                    int chunkZ = centerChunkZ + offsetZ;
                    // This fetch loads the chunk, which can itself trigger onChunkLoad and place
                    // the pillar first.
                    LevelChunk chunk = level.m_6325_(chunkX, chunkZ);
                    ChunkPos chunkPos = chunk.m_7697_();
                    RandomSource random = RandomSource.m_216335_(level.m_7328_()
                        ^ chunkPos.f_45578_ * 341873128712L
                        ^ chunkPos.f_45579_ * 132897987541L
                        ^ 0x4b414d55494cL);

                    if (random.m_188503_(3) == 0) {
                        continue;
                    }

                    int startX = chunkPos.m_45604_() + 1 + random.m_188503_(9);
                    int startZ = chunkPos.m_45605_() + 1 + random.m_188503_(9);
                    int baseY = 6 + random.m_188503_(13);
                    int height = 28 + random.m_188503_(43);
                    int topY = Math.min(level.m_151558_() - 1, baseY + height);
                    // Two blocks into the pillar on each axis, standing just above the top layer.
                    BlockPos feet = new BlockPos(startX + 2, topY + 1, startZ + 2);

                    // Places the pillar if the predicted top block is not there, then rechecks
                    // below.
                    if (!level.m_8055_(feet.m_7495_()).m_60713_(Blocks.f_50069_)) {
                        generatePillars(level, chunk);
                        chunk.m_8092_(true);
                    }

                    if (level.m_8055_(feet.m_7495_()).m_60713_(Blocks.f_50069_)
                        && level.m_8055_(feet).m_60795_()
                        && level.m_8055_(feet.m_7494_()).m_60795_()) {
                        // Returns the first fit found while scanning outward, or null once 32
                        // chunk rings hold none.
                        return feet;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Persists the set of chunk keys already given pillars, stored as a long array under Chunks.
     */
    private static final class GeneratedChunks extends SavedData {
        private final Set<Long> chunks = new HashSet<>();

        static GeneratedChunks load(CompoundTag tag) {
            GeneratedChunks data = new GeneratedChunks();
            for (long chunk : tag.m_128467_("Chunks")) {
                data.chunks.add(chunk);
            }
            return data;
        }

        boolean markGenerated(long chunk) {
            // Only newly added keys mark the data dirty, so repeat loads cause no extra save.
            if (!this.chunks.add(chunk)) {
                return false;
            }
            this.m_77762_();
            return true;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            long[] values = new long[this.chunks.size()];
            int index = 0;
            for (long chunk : this.chunks) {
                values[index++] = chunk;
            }
            tag.m_128388_("Chunks", values);
            return tag;
        }
    }
}
