/*
 * Picks where a travel menu sends the player for each sage kind: to a living or remembered sage,
 * or to a floor inside a matching overworld biome. Search works through repeated step calls, each
 * with a bounded amount of work. The first call fills a ring-ordered chunk queue around the start
 * point or around the nearest matching biome. For toads, later calls pull more candidates from
 * SurfaceSearch once that queue runs dry. Each queued chunk goes through findFloor, and a floor it
 * finds goes through ensure, which passes toad and snake arrivals to their spawning classes and
 * finds or summons a slug sage itself.
 */
package com.galdetra;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** Travel-menu habitat matching, resident recall, and safe materialization. */
final class SageBiomeTravel {
    /**
     * Search distance in blocks, 6400; SurfaceSearch divides it by its 32-block column spacing to
     * get a spiral radius of 200 columns.
     */
    static final int SEARCH_RADIUS = 200 * 32;

    private SageBiomeTravel() {
    }

    /**
     * The switch covers all three kinds. Toads and snakes each need their own biome key, while
     * slugs accept any biome that carries both of two vanilla biome tags.
     */
    static boolean matches(ReverseSummoning.Kind kind, Holder<Biome> biome) {
        return switch (kind) {
            case TOAD -> biome.m_203565_(MountMyobokuBiome.KEY);
            case SNAKE -> biome.m_203565_(RyuchiCaveBiome.KEY);
            case SLUG -> biome.m_203656_(BiomeTags.f_207611_) && biome.m_203656_(BiomeTags.f_215817_);
        };
    }

    /**
     * Habitat only ever counts in the overworld, tested against the biome at that exact block.
     */
    static boolean habitat(ServerLevel level, ReverseSummoning.Kind kind, BlockPos pos) {
        return level.m_46472_().equals(Level.f_46428_) && matches(kind, level.m_204166_(pos));
    }

    /**
     * Tries recall targets from most to least certain: the loaded, living entity's current block,
     * then its remembered position if that memory is in this dimension, then the first met route.
     * Returns null for a null id, or when all of these fail and the route list is empty.
     */
    static ReverseSummoning.Destination resident(ServerLevel level, UUID id, List<BlockPos> metRoutes) {
        if (id == null) {
            return null;
        }
        Entity entity = level.m_8791_(id);
        if (entity instanceof LivingEntity living && living.m_6084_()) {
            return new ReverseSummoning.Destination(level, entity.m_20183_(), id);
        }
        SageLocations.Location remembered = SageLocations.get(level).find(id);
        if (remembered != null && remembered.dimension().equals(level.m_46472_().m_135782_())) {
            return new ReverseSummoning.Destination(level, remembered.pos(), id);
        }
        return metRoutes.isEmpty() ? null : new ReverseSummoning.Destination(level, metRoutes.get(0), id);
    }

    /**
     * True when the sage is recorded dead, or when its remembered position is in another dimension
     * or no longer in its kind's habitat; a sage with no memory at all is not absent.
     */
    static boolean absent(ServerLevel level, ReverseSummoning.Kind kind, UUID id) {
        SageLocations locations = SageLocations.get(level);
        if (locations.isDead(id)) {
            return true;
        }
        SageLocations.Location remembered = locations.find(id);
        return remembered != null && (!remembered.dimension().equals(level.m_46472_().m_135782_())
                || !habitat(level, kind, remembered.pos()));
    }

    /** Level-time-sliced locator producing a loaded floor inside a habitat chunk. */
    static final class Search {
        final ServerLevel level;
        final ReverseSummoning.Kind kind;
        final BlockPos from;
        /**
         * Chunks are queued here and consumed through index, and visited stops a chunk from being
         * queued twice when the seed area and surface candidates overlap.
         */
        final List<ChunkPos> chunks = new ArrayList<>();
        final Set<ChunkPos> visited = new HashSet<>();
        /**
         * Set only for toads; null means there is no surface fallback.
         */
        SurfaceSearch surface;
        boolean located;
        boolean failed;
        /**
         * elapsed counts step calls toward the 2400-call limit. anchor holds the floor being
         * resolved and persists across calls until ensure succeeds or, for slugs, rejects it.
         */
        int index;
        int elapsed;
        BlockPos anchor;

        Search(ServerLevel level, ReverseSummoning.Kind kind, BlockPos from) {
            this.level = level;
            this.kind = kind;
            // Kept immutable so later changes to a mutable argument cannot move the search origin.
            this.from = from.m_7949_();
        }

        /** A ready target, or null while searching or once the search has failed. */
        ReverseSummoning.Destination step() {
            if (failed) {
                return null;
            }
            // Hard cap: the 2401st call fails the search for good, even while an anchor is still
            // being resolved.
            if (++elapsed > 20 * 120) {
                failed = true;
                return null;
            }
            if (!located) {
                located = true;
                // A start that is already inside the habitat seeds the queue around itself.
                BlockPos nearest = habitat(level, kind, from) ? from : null;
                // Toads get the lazy surface fallback instead of the 3D biome search below.
                if (kind == ReverseSummoning.Kind.TOAD) {
                    surface = new SurfaceSearch(level, from, level.m_7726_().m_8481_(),
                            level.m_7726_().m_214994_());
                }
                // Only non-toad kinds that start outside their habitat run the nearest-biome
                // search, sampling every 32 blocks horizontally and 64 vertically out to
                // SEARCH_RADIUS; finding nothing fails the search at once.
                if (nearest == null && surface == null) {
                    Pair<BlockPos, Holder<Biome>> found = level.m_215069_(
                            biome -> matches(kind, biome), from, SEARCH_RADIUS, 32, 64);
                    if (found == null) {
                        failed = true;
                        return null;
                    }
                    nearest = found.getFirst();
                }
                if (nearest != null) {
                    // Radius 8 queues a 17 by 17 square of chunks, 289 in all, nearest ring first.
                    addChunks(nearest, 8);
                }
            }
            if (anchor == null) {
                // With the queue used up, non-toads fail while toads ask the surface search for
                // another column.
                if (index == chunks.size()) {
                    if (surface == null) {
                        failed = true;
                        return null;
                    }
                    BlockPos candidate = surface.step();
                    if (candidate == null) {
                        // A null candidate fails the search only once the spiral is used up;
                        // otherwise this call's budget ran out and the next call carries on.
                        failed = surface.exhausted();
                        return null;
                    }
                    // Radius 2 adds up to 25 chunks around the candidate; if all of them were
                    // already visited, nothing is added and this call ends.
                    addChunks(candidate, 2);
                    if (index == chunks.size()) {
                        return null;
                    }
                }
                // One chunk is probed per call, and a chunk without a floor simply moves the index
                // on.
                anchor = findFloor(level, kind, chunks.get(index++));
                if (anchor == null) {
                    return null;
                }
            }
            // For toads and snakes a rejected anchor is kept, so later calls retry ensure at that
            // same floor until the call cap.
            ReverseSummoning.Destination target = ensure(level, kind, anchor);
            if (target == null && kind == ReverseSummoning.Kind.SLUG) {
                // A rejected slug floor is dropped; the next step moves on to the next chunk.
                anchor = null;
            }
            return target;
        }

        /**
         * Appends chunks ring by ring at growing Chebyshev distance; each pass scans the full
         * square but keeps only the cells on its edge. For radius 1, distance 0 adds the origin
         * and distance 1 adds its eight neighbours.
         */
        private void addChunks(BlockPos center, int radius) {
            ChunkPos origin = new ChunkPos(center);
            for (int distance = 0; distance <= radius; distance++) {
                for (int dx = -distance; dx <= distance; dx++) {
                    for (int dz = -distance; dz <= distance; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != distance) {
                            continue;
                        }
                        ChunkPos chunk = new ChunkPos(origin.f_45578_ + dx, origin.f_45579_ + dz);
                        if (visited.add(chunk)) {
                            chunks.add(chunk);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lazily walks a spiral grid of columns 32 blocks apart, probing the noise
     * biome at fixed heights for Mount Myoboku, and bounds each step's work.
     */
    static final class SurfaceSearch {
        private final ServerLevel level;
        private final BlockPos from;
        private final ChunkGenerator generator;
        private final RandomState random;
        private final Iterator<BlockPos.MutableBlockPos> columns;

        SurfaceSearch(ServerLevel level, BlockPos from, ChunkGenerator generator, RandomState random) {
            this.level = level;
            this.from = from;
            this.generator = generator;
            this.random = random;
            // If the biome source lists no Mount Myoboku biome among its possible biomes, the
            // iterator is empty and exhausted() is true from the start; otherwise offsets spiral
            // out from zero to radius 200.
            this.columns = generator.m_62218_().m_207840_().stream()
                    .anyMatch(biome -> biome.m_203565_(MountMyobokuBiome.KEY))
                    ? BlockPos.m_121935_(BlockPos.f_121853_, SEARCH_RADIUS / 32,
                            Direction.EAST, Direction.SOUTH).iterator()
                    : Collections.emptyIterator();
        }

        boolean exhausted() {
            return !columns.hasNext();
        }

        BlockPos step() {
            // Each call inspects at most 128 columns and makes at most 8 surface height queries.
            // It returns the first surface point whose noise biome is Mount Myoboku, or null when
            // the budget or the spiral ends first.
            int realWork = 0;
            for (int attempts = 0; attempts < 128 && realWork < 8 && columns.hasNext(); attempts++) {
                BlockPos.MutableBlockPos offset = columns.next();
                int x = from.m_123341_() + offset.m_123341_() * 32;
                int z = from.m_123343_() + offset.m_123343_() * 32;
                // Columns beyond the world border are skipped without counting as work.
                if (!level.m_6857_().m_61937_(new BlockPos(x, 0, z))) {
                    continue;
                }
                boolean mightHaveCave = false;
                // Cheap probe that samples the noise biome every 32 blocks, starting 32 above the
                // build floor; only a hit somewhere in the column earns a height query.
                for (int y = level.m_141937_() + 32; y <= level.m_151558_(); y += 32) {
                    if (myoboku(x, y, z)) {
                        mightHaveCave = true;
                        break;
                    }
                }
                if (!mightHaveCave) {
                    continue;
                }
                realWork++;
                // The surface height comes from the generator rather than loaded chunks, so
                // unexplored columns can be tested.
                int y = generator.m_214096_(x, z,
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, level, random);
                // Heights at or beyond either build limit, or a surface that is not itself in the
                // biome, are passed over.
                if (y <= level.m_141937_() || y >= level.m_151558_()
                        || !myoboku(x, y, z)) {
                    continue;
                }
                return new BlockPos(x, y, z);
            }
            return null;
        }

        private boolean myoboku(int x, int y, int z) {
            // Noise biomes are sampled on a 4-block grid, hence the shift by 2 on each coordinate.
            return generator.m_62218_().m_203407_(x >> 2, y >> 2, z >> 2,
                    random.m_224579_()).m_203565_(MountMyobokuBiome.KEY);
        }
    }

    /** Standing foot cell for the kind's habitat inside the chunk, or null. */
    static BlockPos findFloor(ServerLevel level, ReverseSummoning.Kind kind, ChunkPos chunk) {
        // Chunks outside the world border yield nothing, before the chunk is fetched.
        if (!level.m_6857_().m_61927_(chunk)) {
            return null;
        }
        LevelChunk loaded = level.m_6325_(chunk.f_45578_, chunk.f_45579_);
        // Samples 16 columns per chunk at offsets 2, 6, 10 and 14 on each axis, and returns the
        // first floor found in x-then-z order.
        for (int dx = 2; dx < 16; dx += 4) {
            for (int dz = 2; dz < 16; dz += 4) {
                int x = chunk.m_45604_() + dx;
                int z = chunk.m_45605_() + dz;
                if (kind == ReverseSummoning.Kind.SNAKE) {
                    // Snakes scan each column downward from y 48 to 12 above the build floor and
                    // take the highest standing cell.
                    for (int y = 48; y >= level.m_141937_() + 12; y--) {
                        BlockPos feet = new BlockPos(x, y, z);
                        if (entryFloor(level, kind, feet)) {
                            return feet;
                        }
                    }
                    continue;
                }
                // Other kinds stand one block above the heightmap top, which ignores leaves; the
                // heightmap is read with chunk-local coordinates.
                int top = loaded.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, dx, dz);
                BlockPos feet = new BlockPos(x, top + 1, z);
                // Toad floors must also be safe and either at a known throne or where one can be built.
                if (entryFloor(level, kind, feet) && (kind != ReverseSummoning.Kind.TOAD
                        || (MyobokuSageSpawning.safeFloor(level, feet)
                                && (SageThroneStructures.get(level).locations(false).contains(feet)
                                        || SageThrones.canBuild(level, feet, false))))) {
                    return feet;
                }
            }
        }
        return null;
    }

    private static boolean entryFloor(ServerLevel level, ReverseSummoning.Kind kind, BlockPos feet) {
        if (!habitat(level, kind, feet) || !level.m_6857_().m_61937_(feet)
                || SageSpawnRules.isVillage(level, feet)) {
            return false;
        }
        // Ground must have a sturdy top face and no fluid, and it must be neither in one block tag
        // nor one specific block. Both the feet and head cells must be air.
        BlockState ground = level.m_8055_(feet.m_7495_());
        return ground.m_60783_(level, feet.m_7495_(), Direction.UP)
                && ground.m_60819_().m_76178_()
                && !ground.m_204336_(BlockTags.f_13035_)
                && !ground.m_60713_(Blocks.f_50450_)
                && level.m_8055_(feet).m_60795_()
                && level.m_8055_(feet.m_7494_()).m_60795_();
    }

    /** Resolves an arrival at the given floor; for slugs, a known sage nearby or a freshly summoned one. */
    static ReverseSummoning.Destination ensure(ServerLevel level, ReverseSummoning.Kind kind, BlockPos feet) {
        // The floor is checked again because ensure is also called directly and on retries, after
        // the world may have changed.
        if (!entryFloor(level, kind, feet)) {
            return null;
        }
        if (kind == ReverseSummoning.Kind.TOAD) {
            return MyobokuSageSpawning.get(level).ensureForTravel(level, feet);
        }
        if (kind == ReverseSummoning.Kind.SNAKE) {
            return RyuchiSageSpawning.get(level).ensureForTravel(level, feet);
        }

        // For slugs, the memory is first refreshed from every loaded entity so that live slugs
        // have current positions.
        SageLocations data = SageLocations.get(level);
        for (Entity entity : level.m_8583_()) {
            data.track(entity);
        }
        // Remembered slugs in this dimension are tried nearest first by squared distance to the
        // floor; the first one inside the border and in its habitat wins, loaded or not.
        for (SageLocations.Location candidate : data.in(level, kind).stream()
                .sorted(Comparator.comparingDouble(location -> location.pos().m_123331_(feet)))
                .toList()) {
            if (level.m_6857_().m_61937_(candidate.pos())
                    && habitat(level, kind, candidate.pos())) {
                return new ReverseSummoning.Destination(level, candidate.pos(), candidate.uuid());
            }
        }

        // With no usable slug known, a new one is created; it only joins the level after every
        // check below passes.
        KatsuyuEntity sage = (KatsuyuEntity) ((EntityType) GaldeTra.KATSUYU.get()).m_20615_(level);
        if (sage == null) {
            return null;
        }
        sage.m_7678_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5, 0.0F, 0.0F);
        // Every block of the 3 by 3 area under the feet needs a sturdy top, no fluid, and must not
        // be the excluded block; a single failure abandons the unspawned entity.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos floor = feet.m_7918_(dx, -1, dz);
                if (!level.m_8055_(floor).m_60783_(level, floor, Direction.UP)
                        || !level.m_6425_(floor).m_76178_()
                        || level.m_8055_(floor).m_60713_(Blocks.f_50450_)) {
                    return null;
                }
            }
        }
        // Spawns only if the bounding box collides with nothing, contains no liquid, and the level
        // accepts the entity.
        if (!level.m_45786_(sage) || level.m_46855_(sage.m_20191_())
                || !level.m_7967_(sage)) {
            return null;
        }
        // Recorded right away under the UUID that the returned destination also carries.
        data.track(sage);
        return new ReverseSummoning.Destination(level, feet.m_7949_(), sage.m_20148_());
    }
}
