/*
 * Records connected areas of the Myoboku biome as saved world data and gives each area one
 * recorded sage resident. A player standing on an unknown biome cell starts a discovery. The tick
 * handler then advances a breadth-first scan over 4x4-block columns by a bounded amount per tick,
 * collecting cells and nearby safe floor positions. When the scan reaches cells of earlier
 * regions, it merges them into one. The spawn methods cycle through each region's floor list to
 * place a sage with a throne, while the join handler and claimExisting adopt stray sages or retire
 * extra ones, whose UUIDs are refused when they join again. Only one scan runs at a time, and it
 * is saved with the regions so it resumes after a reload.
 */
package com.galdetra;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Remembers each connected Myoboku cave network after it is discovered.
// A region owns one permanent resident and separate throne floor candidates.
@Mod.EventBusSubscriber(modid = "galdetra")
public final class MyobokuSageSpawning extends SavedData {
    /**
     * Cells hold packed cell keys (block x>>2, 0, block z>>2). Floors are candidate sage
     * positions, ordered by distance from the entrance while a scan adds them. nextFloor is a
     * cursor that only grows and is taken modulo the list size, so each spawn attempt tries the
     * next candidate.
     */
    static final class Region {
        final LongOpenHashSet cells = new LongOpenHashSet();
        final List<BlockPos> floors = new ArrayList<>();
        UUID resident;
        BlockPos entrance;
        int nextFloor;
    }
    private final List<Region> regions = new ArrayList<>();
    /**
     * Maps a cell key to its owning region and backs regionAt. After a merge, every cell of the
     * surviving region is pointed here again.
     */
    private final Map<Long, Region> membership = new HashMap<>();
    /**
     * UUIDs of sages that lost their region. The join handler cancels any of them that join again.
     */
    private final Set<UUID> retired = new HashSet<>();
    /**
     * The single scan in progress, or null. discover and the player restart in tick both refuse to
     * start another while it is set.
     */
    private Scan scan;

    /**
     * Loads or creates the instance kept in this level's data storage under one fixed name.
     */
    static MyobokuSageSpawning get(ServerLevel level) {
        return level.m_8895_().m_164861_(MyobokuSageSpawning::load, MyobokuSageSpawning::new, "galdetra_myoboku_sages");
    }

    static MyobokuSageSpawning load(CompoundTag tag) {
        MyobokuSageSpawning data = new MyobokuSageSpawning();
        for (Tag raw : tag.m_128437_("Retired", 10)) data.retired.add(((CompoundTag) raw).m_128342_("Id"));
        for (Tag raw : tag.m_128437_("Regions", 10)) {
            CompoundTag entry = (CompoundTag) raw;
            Region region = new Region();
            for (long cell : entry.m_128467_("Cells")) {
                region.cells.add(cell);
                data.membership.put(cell, region);
            }
            for (long floor : entry.m_128467_("Floors")) region.floors.add(BlockPos.m_122022_(floor));
            if (entry.m_128403_("Resident")) region.resident = entry.m_128342_("Resident");
            if (entry.m_128441_("Entrance")) region.entrance = BlockPos.m_122022_(entry.m_128454_("Entrance"));
            data.regions.add(region);
        }
        // The scan refers to its region and neighbours by position in the Regions list, so this
        // relies on regions being read back in saved order. Out-of-range indices drop the scan or
        // the neighbour. Chunk samples are not saved and are read again as the scan continues.
        if (tag.m_128441_("Scan")) {
            CompoundTag entry = tag.m_128469_("Scan");
            int index = entry.m_128451_("Region");
            if (index >= 0 && index < data.regions.size()) {
                data.scan = new Scan(0, data.regions.get(index));
                // The constructor seeds start cell 0, which must be cleared before the saved
                // frontier is restored.
                data.scan.frontier.clear();
                data.scan.visited.clear();
                for (long cell : entry.m_128467_("Frontier")) data.scan.frontier.add(cell);
                data.scan.visited.addAll(new LongOpenHashSet(entry.m_128467_("Visited")));
                for (int other : entry.m_128465_("Neighbors"))
                    if (other >= 0 && other < data.regions.size()) data.scan.neighbors.add(data.regions.get(other));
            }
        }
        return data;
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Region region : regions) {
            CompoundTag entry = new CompoundTag();
            entry.m_128388_("Cells", region.cells.toLongArray());
            entry.m_128388_("Floors", region.floors.stream().mapToLong(BlockPos::m_121878_).toArray());
            if (region.resident != null) entry.m_128362_("Resident", region.resident);
            if (region.entrance != null) entry.m_128356_("Entrance", region.entrance.m_121878_());
            list.add(entry);
        }
        tag.m_128365_("Regions", list);
        ListTag retiredTag = new ListTag();
        for (UUID id : retired) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", id);
            retiredTag.add(entry);
        }
        tag.m_128365_("Retired", retiredTag);
        if (scan != null) {
            CompoundTag scanTag = new CompoundTag();
            // Stored as an index into the Regions list written above, matching how load resolves
            // it.
            scanTag.m_128405_("Region", regions.indexOf(scan.region));
            scanTag.m_128388_("Frontier", scan.frontier.stream().mapToLong(Long::longValue).toArray());
            scanTag.m_128388_("Visited", scan.visited.toLongArray());
            scanTag.m_128385_("Neighbors", scan.neighbors.stream().mapToInt(regions::indexOf).toArray());
            tag.m_128365_("Scan", scanTag);
        }
        return tag;
    }

    /**
     * Example: block (37, 70, -5) gives cell (9, 0, -2). Because y is always 0, a cell is a
     * full-height 4x4 column, and neighbouring cells differ only in x and z.
     */
    static long cellAt(BlockPos pos) { return BlockPos.m_121882_(pos.m_123341_() >> 2, 0, pos.m_123343_() >> 2); }
    Region regionAt(BlockPos pos) { return membership.get(cellAt(pos)); }

    /**
     * Expects a cell from cellAt. It samples the heightmap at the cell's centre column, one block
     * above the surface, and tests the biome there in quart coordinates (y>>2).
     */
    private static boolean caveCell(LevelChunk chunk, BlockPos quart) {
        int y = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, quart.m_123341_() * 4 + 2 & 15, quart.m_123343_() * 4 + 2 & 15) + 1;
        return chunk.m_203495_(quart.m_123341_(), y >> 2, quart.m_123343_()).m_203565_(MountMyobokuBiome.KEY);
    }

    /**
     * Starts a scan only when none is running, the position belongs to no region, and its cell's
     * surface biome is Myoboku. The starting cell is owned at once, so a repeat call for the same
     * place returns early.
     */
    void discover(ServerLevel level, BlockPos entrance) {
        if (scan != null || regionAt(entrance) != null || !caveCell(level.m_46745_(entrance), BlockPos.m_122022_(cellAt(entrance)))) return;
        Region region = new Region();
        region.entrance = entrance.m_7949_();
        regions.add(region);
        region.cells.add(cellAt(entrance));
        membership.put(cellAt(entrance), region);
        scan = new Scan(cellAt(entrance), region);
        m_77762_();
    }

    void advance(ServerLevel level) {
        if (scan == null) return;
        // Marks the data changed on every call while a scan exists, because the frontier and
        // visited sets are saved.
        m_77762_();
        boolean loadedChunk = false;
        for (int inspected = 0; inspected < 4096 && !scan.frontier.isEmpty(); inspected++) {
            long key = scan.frontier.peek();
            BlockPos quart = BlockPos.m_122022_(key);
            // The block at the centre of the cell. Since the cell's y is 0, the column's y is 0 as
            // well.
            BlockPos column = new BlockPos(quart.m_123341_() * 4 + 2, quart.m_123342_() * 4, quart.m_123343_() * 4 + 2);
            // Cells outside the world border are dropped without queuing their neighbours.
            if (!level.m_6857_().m_61937_(column)) {
                scan.frontier.remove();
                continue;
            }
            Region owner = membership.get(key);
            // Another region's cell stops the flood at that point and is recorded for merging when
            // the scan ends.
            if (owner != null && owner != scan.region) {
                scan.frontier.remove();
                scan.neighbors.add(owner);
                continue;
            }
            // There are four cells per chunk side, so cell x 9 lies in chunk x 2.
            long chunkKey = ChunkPos.m_45589_(quart.m_123341_() >> 2, quart.m_123343_() >> 2);
            SurfaceChunk cached = scan.chunks.get(chunkKey);
            // Returning here leaves the cell at the head of the frontier, so it is retried on the
            // next tick.
            if (cached == null) {
                // At most one new chunk is read per tick.
                if (loadedChunk) return;
                cached = SurfaceChunk.read(level.m_6325_(quart.m_123341_() >> 2, quart.m_123343_() >> 2));
                scan.chunks.put(chunkKey, cached);
                loadedChunk = true;
            }
            scan.frontier.remove();
            // A cell outside the biome is removed and its neighbours are not queued, which keeps
            // the flood inside the biome.
            if (!cached.biomes[SurfaceChunk.index(quart)]) continue;
            scan.region.cells.add(key);
            membership.put(key, scan.region);
            BlockPos floor = column.m_175288_(cached.heights[SurfaceChunk.index(quart)]);
            // Column centres sit at local offsets 2, 6, 10 or 14. The 2..13 test therefore rejects
            // cells on a chunk's high-x or high-z edge: quart x 3 gives block x 14. The 64-block
            // radius is compared as a squared distance of 4096.
            if (floor.m_123331_(scan.region.entrance) <= 64 * 64 && (floor.m_123341_() & 15) >= 2 && (floor.m_123341_() & 15) <= 13
                && (floor.m_123343_() & 15) >= 2 && (floor.m_123343_() & 15) <= 13) {
                // Tries the surface and up to three blocks above it. It keeps only the lowest one
                // that is within 16 blocks of the entrance height and passes safeFloor.
                for (int dy = 0; dy < 4; dy++) {
                    BlockPos mouth = floor.m_6630_(dy);
                    if (mouth.m_123331_(scan.region.entrance) <= 64 * 64 && Math.abs(mouth.m_123342_() - scan.region.entrance.m_123342_()) <= 16
                        && safeFloor(level, mouth)) {
                        if (!scan.region.floors.contains(mouth)) scan.region.floors.add(mouth);
                        // After sorting by squared distance to the entrance, removing index 64
                        // drops the farthest entry. Since one position is added at a time, the
                        // list stays at 64 or fewer.
                        scan.region.floors.sort(Comparator.comparingDouble(pos -> pos.m_123331_(scan.region.entrance)));
                        if (scan.region.floors.size() > 64) scan.region.floors.remove(64);
                        break;
                    }
                }
            }
            // The visited set queues each cell at most once per scan, including cells outside the
            // biome and cells of other regions.
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                long next = quart.m_121945_(direction).m_121878_();
                if (scan.visited.add(next)) scan.frontier.add(next);
            }
        }
        // While cells remain, all scan state stays in place for the next tick.
        if (!scan.frontier.isEmpty()) return;
        Region keep = scan.region;
        if (!scan.neighbors.isEmpty()) {
            Set<Region> connected = new HashSet<>(scan.neighbors);
            connected.add(keep);
            // The survivor is the earliest region in the regions list that has a resident,
            // otherwise the earliest connected region. An existing sage's region therefore absorbs
            // newer empty ones.
            keep = regions.stream().filter(connected::contains).filter(candidate -> candidate.resident != null).findFirst()
                .orElseGet(() -> regions.stream().filter(connected::contains).findFirst().orElseThrow());
            for (Region other : connected) {
                if (other == keep) continue;
                keep.cells.addAll(other.cells);
                // Floors are appended unsorted and only while the survivor has fewer than 64, so
                // the list can exceed 64 after a merge.
                if (keep.floors.size() < 64) keep.floors.addAll(other.floors);
                // The losing region's resident is retired and removed from every dimension where
                // it is currently loaded.
                if (other.resident != null && !other.resident.equals(keep.resident)) {
                    retired.add(other.resident);
                    for (ServerLevel dimension : level.m_7654_().m_129785_()) {
                        Entity stale = dimension.m_8791_(other.resident);
                        if (stale != null) stale.m_146870_();
                    }
                }
                regions.remove(other);
            }
        }
        for (long cell : keep.cells) membership.put(cell, keep);
        scan = null;
        m_77762_();
        // Copies the loaded entities into a list first, because claimExisting can remove sages
        // while the loop runs. Sages already standing in the final region are adopted or retired.
        for (Entity entity : StreamSupport.stream(level.m_8583_().spliterator(), false).toList())
            if (entity instanceof GamamaruEntity sage && regionAt(sage.m_20183_()) == keep) claimExisting(level, sage, keep);
    }

    static boolean safeFloor(ServerLevel level, BlockPos feet) {
        // A 5x5 footprint of sturdy, dry ground with five clear blocks above it, inside the Myoboku biome.
        if (SageSpawnRules.isVillage(level, feet)) return false;
        int radius = 2, height = 5;
        // Rejects positions whose top lies outside build height, whose corners are outside the
        // world border or in unloaded chunks, or whose feet are not in the biome, before any block
        // is read.
        if (level.m_151570_(feet.m_6630_(height)) || !level.m_6857_().m_61937_(feet.m_7918_(-radius, 0, -radius))
            || !level.m_6857_().m_61937_(feet.m_7918_(radius, height, radius))
            || !level.m_46805_(feet.m_7918_(-radius, 0, -radius)) || !level.m_46805_(feet.m_7918_(radius, 0, radius))
            || !level.m_204166_(feet).m_203565_(MountMyobokuBiome.KEY)) return false;
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
            BlockPos floor = feet.m_7918_(x, 0, z);
            // Each of the 25 ground blocks must offer a sturdy upward face and hold no fluid. It
            // must also be outside the excluded block tag and not be the one excluded block.
            if (!level.m_8055_(floor.m_7495_()).m_60783_(level, floor.m_7495_(), Direction.UP) || !level.m_6425_(floor.m_7495_()).m_76178_()
                || level.m_8055_(floor.m_7495_()).m_204336_(BlockTags.f_13035_) || level.m_8055_(floor.m_7495_()).m_60713_(Blocks.f_50450_)) return false;
            for (int y = 0; y < height; y++) if (!level.m_8055_(floor.m_6630_(y)).m_60812_(level, floor.m_6630_(y)).m_83281_() || !level.m_6425_(floor.m_6630_(y)).m_76178_()) return false;
        }
        return true;
    }

    /**
     * Example: with regions A and B and a scan running on A, A cannot spawn but B can. If A is the
     * only region, it can spawn, which is the only way tick's spawn for the scan region ever
     * succeeds.
     */
    boolean canSpawnIn(Region region) {
        return scan == null || scan.region != region || regions.size() == 1;
    }

    /**
     * Returns true only when a new sage was added. When a resident is already recorded, it can at
     * most build that sage's missing throne.
     */
    boolean spawnResident(ServerLevel level, Region region) {
        if (!canSpawnIn(region)) return false;
        if (region.floors.isEmpty()) return false;
        if (region.resident != null) {
            // A resident still inside the region without a throne gets one built at the next floor candidate.
            Entity resident = level.m_8791_(region.resident);
            if (resident instanceof GamamaruEntity sage && !sage.m_21824_() && !SageThrones.hasThrone(sage) && regionAt(sage.m_20183_()) == region) {
                // The cursor advances even when the build fails, so later calls rotate through the
                // candidates.
                BlockPos home = region.floors.get(region.nextFloor++ % region.floors.size());
                level.m_46745_(home);
                if (safeFloor(level, home) && SageThrones.canBuild(level, home, false)) SageThrones.build(level, home, sage, false);
            }
            return false;
        }
        BlockPos feet = region.floors.get(region.nextFloor++ % region.floors.size());
        level.m_46745_(feet);
        // A throne structure already placed at this candidate lets the sage be seated there
        // without the canBuild check.
        boolean placedThrone = SageThroneStructures.get(level).locations(false).contains(feet);
        if (!safeFloor(level, feet) || !placedThrone && !SageThrones.canBuild(level, feet, false)) return false;
        GamamaruEntity sage = GaldeTra.GAMAMARU.get().m_20615_(level);
        if (sage == null) return false;
        sage.m_7678_(feet.m_123341_() + .5, feet.m_123342_(), feet.m_123343_() + .5, 0, 0);
        if (!level.m_45786_(sage)) return false;
        // The resident is recorded before the sage is added, because adding fires join. There,
        // claimExisting would otherwise retire and remove a sage that does not match the region's
        // resident. The record is cleared again if adding fails.
        region.resident = sage.m_20148_();
        m_77762_();
        if (level.m_7967_(sage)) { if (placedThrone) SageThrones.seat(level, feet, sage, false); else SageThrones.build(level, feet, sage, false); return true; }
        region.resident = null;
        return false;
    }

    /**
     * Returns null when the entrance lies in no region, for example when discover refused it
     * because the cell is not Myoboku biome or another scan is running.
     */
    ReverseSummoning.Destination ensureForTravel(ServerLevel level, BlockPos entrance) {
        discover(level, entrance);
        Region region = regionAt(entrance);
        if (region == null) return null;
        boolean throneCursor = false;
        // When travel reports the recorded resident as absent, the record is cleared. The cursor
        // is then pointed at the first floor that already has a placed throne, so the replacement
        // is seated there.
        if (region.resident != null && SageBiomeTravel.absent(level, ReverseSummoning.Kind.TOAD, region.resident)) { region.resident = null; List<BlockPos> known = SageThroneStructures.get(level).locations(false); for (int i = 0; i < region.floors.size(); i++) if (known.contains(region.floors.get(i))) { region.nextFloor = i; throneCursor = true; break; } m_77762_(); }
        if (region.resident == null) {
            // Adopts the first living sage found standing in the region, if any.
            for (Entity entity : level.m_8583_())
                if (entity instanceof GamamaruEntity sage && sage.m_6084_() && regionAt(sage.m_20183_()) == region) { region.resident = sage.m_20148_(); m_77762_(); break; }
            // The travel point itself becomes the first floor candidate when it is safe.
            if (safeFloor(level, entrance) && !region.floors.contains(entrance)) { region.floors.add(0, entrance.m_7949_()); if (throneCursor) region.nextFloor++; }
            // If a sage was adopted just above, this only builds its throne when one is missing.
            spawnResident(level, region);
        }
        return SageBiomeTravel.resident(level, region.resident, region.floors);
    }

    private void claimExisting(ServerLevel level, GamamaruEntity sage, Region region) {
        // Sages for which m_21824_ is true, or that carry the manual spawn flag, are never claimed
        // or retired.
        if (sage.m_21824_() || sage.getPersistentData().m_128471_("MyobokuManualSpawn")) return;
        if (region.resident == null) { region.resident = sage.m_20148_(); m_77762_(); }
        else if (!region.resident.equals(sage.m_20148_())) { retired.add(sage.m_20148_()); m_77762_(); sage.m_146870_(); }
    }

    @SubscribeEvent public static void join(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof GamamaruEntity sage)) return;
        // Always reads the data stored in one fixed dimension, wherever the sage joins, so retired
        // IDs are refused in every dimension.
        MyobokuSageSpawning data = get(level.m_7654_().m_129783_());
        if (data.retired.contains(sage.m_20148_())) { event.setCanceled(true); return; }
        // Region claiming runs only in the one dimension that tick also limits scans and spawns
        // to.
        if (!level.m_46472_().equals(Level.f_46428_)) return;
        Region region = data.regionAt(sage.m_20183_());
        if (region != null) {
            data.claimExisting(level, sage, region);
            // claimExisting may have just retired this sage, in which case its join is cancelled
            // too.
            if (data.retired.contains(sage.m_20148_())) event.setCanceled(true);
        }
    }

    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || !level.m_46472_().equals(Level.f_46428_)) return;
        MyobokuSageSpawning data = get(level);
        data.advance(level);
        // Spawning and player checks run once every 20 game ticks, while the scan advances every
        // tick.
        if (level.m_46467_() % 20 != 0) return;
        // For the region under scan, canSpawnIn lets this succeed only when it is the sole region.
        if (data.scan != null && !data.scan.region.floors.isEmpty()) data.spawnResident(level, data.scan.region);
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_() || !player.m_6084_()) continue;
            BlockPos pos = player.m_20183_();
            Region region = data.regionAt(pos);
            if (region == null) { data.discover(level, pos); continue; }
            // A region with neither resident nor entrance, as loaded from an entry without
            // Entrance, gets a fresh scan from the player's position with its floors reset.
            if (region.resident == null && region.entrance == null && data.scan == null) { region.entrance = pos.m_7949_(); region.floors.clear(); region.nextFloor = 0; data.scan = new Scan(cellAt(pos), region); data.m_77762_(); }
            data.spawnResident(level, region);
        }
    }

    /**
     * The frontier is a FIFO queue, which makes the flood breadth-first. chunks caches one surface
     * sample per chunk, keyed by chunk position, for this scan only.
     */
    private static final class Scan {
        final ArrayDeque<Long> frontier = new ArrayDeque<>();
        final LongOpenHashSet visited = new LongOpenHashSet();
        final Map<Long, SurfaceChunk> chunks = new HashMap<>();
        final Set<Region> neighbors = new HashSet<>();
        final Region region;
        /**
         * The start cell is both queued and marked visited, so neighbours never queue it again.
         */
        Scan(long start, Region region) { this.region = region; frontier.add(start); visited.add(start); }
    }
    private record SurfaceChunk(int[] heights, boolean[] biomes) {
        /**
         * Example: cell (9, -2) gives 1*4 + 2 = 6, the same layout that read fills with x*4+z.
         */
        static int index(BlockPos quart) { return (quart.m_123341_() & 3) * 4 + (quart.m_123343_() & 3); }
        static SurfaceChunk read(LevelChunk chunk) {
            SurfaceChunk sample = new SurfaceChunk(new int[16], new boolean[16]);
            for (int x = 0; x < 4; x++) for (int z = 0; z < 4; z++) {
                // Samples the centre column of each cell, one block above the surface, and tests
                // the biome in quart coordinates from the chunk's origin.
                int y = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x * 4 + 2, z * 4 + 2) + 1;
                sample.heights[x * 4 + z] = y;
                sample.biomes[x * 4 + z] = chunk.m_203495_(chunk.m_7697_().f_45578_ * 4 + x, y >> 2, chunk.m_7697_().f_45579_ * 4 + z).m_203565_(MountMyobokuBiome.KEY);
            }
            return sample;
        }
    }
}
