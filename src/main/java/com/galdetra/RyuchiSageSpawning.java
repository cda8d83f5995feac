/*
 * Groups connected cells of the cave biome at or below height 48 into regions and saves them as
 * level data. Each region keeps its member cells, a list of candidate floor positions and the id
 * of its resident sage. A player standing in an unmapped cave cell starts a breadth-first scan,
 * which the level tick advances in bounded steps; when the scan ends, every region it touched is
 * merged into one. Every 20 ticks, each player's region is offered a resident, first on a stored
 * floor through spawnResident, then through a spiral column search in placeNearby. Only one scan
 * runs at a time, and it is saved so it resumes after a reload.
 */
package com.galdetra;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class RyuchiSageSpawning extends SavedData {
    /**
     * One mapped cave region; cells hold packed quart positions, and floors are kept nearest to
     * the entrance first while a scan adds them.
     */
    static final class Region {
        final LongOpenHashSet cells = new LongOpenHashSet();
        final List<BlockPos> floors = new ArrayList<>();
        UUID resident;
        BlockPos entrance;
        /**
         * Round-robin index into floors, taken modulo the list size on each spawn attempt; like
         * nearbyColumn and searchAnchor it is not written by the save method, so it starts again
         * at 0 after a load.
         */
        int nextFloor;
        /**
         * Step counter for the spiral column search in placeNearby.
         */
        int nearbyColumn;
        BlockPos searchAnchor;
    }

    /**
     * Order matters: merging prefers the earliest region with a resident, and the saved scan
     * refers to regions by their index in this list.
     */
    private final List<Region> regions = new ArrayList<>();
    /**
     * Reverse index from packed cell to region, kept in step with each region's cells and
     * rewritten for all merged cells when a scan ends.
     */
    private final Map<Long, Region> membership = new HashMap<>();
    /**
     * Ids of residents dropped by a merge; the join handler refuses any sage with one of these
     * ids.
     */
    private final Set<UUID> retired = new HashSet<>();
    /**
     * Null when idle; discover starts a new scan only while this is null.
     */
    private Scan scan;

    static RyuchiSageSpawning get(ServerLevel level) {
        return level.m_8895_().m_164861_(RyuchiSageSpawning::load, RyuchiSageSpawning::new, "galdetra_ryuchi_sages");
    }

    /**
     * Rebuilds regions in saved order; if a cell appears in two saved regions, membership keeps
     * the later one. The chunk cache of a restored scan starts empty.
     */
    static RyuchiSageSpawning load(CompoundTag tag) {
        RyuchiSageSpawning state = new RyuchiSageSpawning();
        for (Tag value : tag.m_128437_("Retired", 10)) state.retired.add(((CompoundTag) value).m_128342_("Id"));
        for (Tag value : tag.m_128437_("Regions", 10)) {
            CompoundTag saved = (CompoundTag) value;
            Region region = new Region();
            for (long cell : saved.m_128467_("Cells")) {
                region.cells.add(cell);
                state.membership.put(cell, region);
            }
            for (long floor : saved.m_128467_("Floors")) {
                region.floors.add(BlockPos.m_122022_(floor));
            }
            if (saved.m_128403_("Resident")) {
                region.resident = saved.m_128342_("Resident");
            }
            if (saved.m_128441_("Entrance")) region.entrance = BlockPos.m_122022_(saved.m_128454_("Entrance"));
            state.regions.add(region);
        }
        if (tag.m_128441_("Scan")) {
            CompoundTag pending = tag.m_128469_("Scan");
            int owner = pending.m_128451_("Region");
            // A saved index of -1, written when the scan's region was not in the list, drops the
            // pending scan.
            if (owner >= 0 && owner < state.regions.size()) {
                state.scan = new Scan(0, state.regions.get(owner));
                // The constructor seeds cell 0, so both sets are cleared before the saved frontier
                // and visited cells are loaded.
                state.scan.frontier.clear();
                state.scan.visited.clear();
                for (long cell : pending.m_128467_("Frontier")) state.scan.frontier.add(cell);
                state.scan.visited.addAll(new LongOpenHashSet(pending.m_128467_("Visited")));
                for (int index : pending.m_128465_("Neighbors")) {
                    if (index >= 0 && index < state.regions.size()) state.scan.neighbors.add(state.regions.get(index));
                }
            }
        }
        return state;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag saved = new ListTag();
        for (Region region : regions) {
            CompoundTag value = new CompoundTag();
            value.m_128388_("Cells", region.cells.toLongArray());
            value.m_128388_("Floors", region.floors.stream().mapToLong(BlockPos::m_121878_).toArray());
            if (region.resident != null) value.m_128362_("Resident", region.resident);
            if (region.entrance != null) value.m_128356_("Entrance", region.entrance.m_121878_());
            saved.add(value);
        }
        tag.m_128365_("Regions", saved);
        ListTag removed = new ListTag();
        for (UUID id : retired) {
            CompoundTag value = new CompoundTag();
            value.m_128362_("Id", id);
            removed.add(value);
        }
        tag.m_128365_("Retired", removed);
        if (scan != null) {
            CompoundTag pending = new CompoundTag();
            // Regions are written by list position, which is how load finds them again.
            pending.m_128405_("Region", regions.indexOf(scan.region));
            pending.m_128388_("Frontier", scan.frontier.stream().mapToLong(Long::longValue).toArray());
            pending.m_128388_("Visited", scan.visited.toLongArray());
            pending.m_128385_("Neighbors", scan.neighbors.stream().mapToInt(regions::indexOf).toArray());
            tag.m_128365_("Scan", pending);
        }
        return tag;
    }

    // Cells are 4x4x4 block quarts, packed like block positions.
    static long cellAt(BlockPos pos) { return BlockPos.m_121882_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2); }
    /**
     * Returns null for any cell no scan has claimed.
     */
    Region regionAt(BlockPos pos) { return membership.get(cellAt(pos)); }

    /**
     * Takes quart coordinates and tests the chunk's biome at that quart against the cave biome
     * key.
     */
    private static boolean caveCell(LevelChunk chunk, BlockPos quart) {
        return chunk.m_203495_(quart.m_123341_(), quart.m_123342_(), quart.m_123343_()).m_203565_(RyuchiCaveBiome.KEY);
    }

    void discover(ServerLevel level, BlockPos pos) {
        // Does nothing while another scan runs, when the cell is already claimed, above height 48,
        // or outside the cave biome.
        if (scan != null || regionAt(pos) != null || pos.m_123342_() > 48 || !caveCell(level.m_46745_(pos), BlockPos.m_122022_(cellAt(pos)))) return;
        Region region = new Region();
        region.entrance = pos.m_7949_();
        regions.add(region);
        region.cells.add(cellAt(pos));
        membership.put(cellAt(pos), region);
        scan = new Scan(cellAt(pos), region);
        m_77762_();
    }

    /**
     * Expands up to 4096 frontier cells per call. A cell is peeked and removed only once its chunk
     * is available, so breaking for a chunk load retries the same cell on the next tick.
     */
    void advance(ServerLevel level) {
        if (scan == null) return;
        m_77762_();
        boolean loaded = false;
        for (int pending = 0; pending < 4096 && !scan.frontier.isEmpty(); pending++) {
            long cell = scan.frontier.peek();
            BlockPos quart = BlockPos.m_122022_(cell);
            // Samples the bottom block at the centre of the quart, e.g. quart (3, 10, -2) gives
            // block (14, 40, -6).
            BlockPos block = new BlockPos(quart.m_123341_() * 4 + 2, quart.m_123342_() * 4, quart.m_123343_() * 4 + 2);
            // Cells below the build floor, above 48 or outside the world border are dropped
            // without queueing neighbours, so the flood cannot leave that box.
            if (block.m_123342_() < level.m_141937_() || block.m_123342_() > 48 || !level.m_6857_().m_61937_(block)) {
                scan.frontier.remove();
                continue;
            }
            Region owner = membership.get(cell);
            // Another region's cell is not expanded; it is recorded so the two regions merge when
            // the scan ends.
            if (owner != null && owner != scan.region) {
                scan.frontier.remove();
                scan.neighbors.add(owner);
                continue;
            }
            // Four quarts span one 16-block chunk, so shifting the quart x and z by 2 gives the
            // chunk coordinates.
            long key = ChunkPos.m_45589_(quart.m_123341_() >> 2, quart.m_123343_() >> 2);
            LevelChunk chunk = scan.chunks.get(key);
            if (chunk == null) {
                // At most one new chunk is read per tick.
                if (loaded) break;
                chunk = level.m_6325_(quart.m_123341_() >> 2, quart.m_123343_() >> 2);
                scan.chunks.put(key, chunk);
                loaded = true;
            }
            scan.frontier.remove();
            // A cell outside the biome queues no neighbours, so the flood stops at the biome edge.
            if (!caveCell(chunk, quart)) continue;
            scan.region.cells.add(cell);
            membership.put(cell, scan.region);
            // Floor candidates must be within 64 blocks of the entrance (squared distance 4096)
            // and sit at chunk-local x and z from 6 to 9, near the chunk centre.
            if (block.m_123331_(scan.region.entrance) <= 4096 && (block.m_123341_() & 15) >= 6 && (block.m_123341_() & 15) <= 9 && (block.m_123343_() & 15) >= 6 && (block.m_123343_() & 15) <= 9) {
                // Tries the sampled block and up to three blocks above it, keeping the first safe
                // one.
                for (int lift = 0; lift < 4; lift++) {
                    BlockPos feet = block.m_6630_(lift);
                    if (feet.m_123331_(scan.region.entrance) > 4096 || Math.abs(feet.m_123342_() - scan.region.entrance.m_123342_()) > 16 || !safeFloor(level, feet)) continue;
                    if (!scan.region.floors.contains(feet)) scan.region.floors.add(feet);
                    // Re-sorting nearest-first before trimming keeps the 64 floors closest to the
                    // entrance; the 65th, farthest one is removed.
                    scan.region.floors.sort(Comparator.comparingDouble(pos -> pos.m_123331_(scan.region.entrance)));
                    if (scan.region.floors.size() > 64) scan.region.floors.remove(64);
                    break;
                }
            }
            // visited lets each cell enter the frontier at most once per scan, even when it is
            // reached from several sides.
            for (Direction direction : Direction.values()) {
                long neighbor = quart.m_121945_(direction).m_121878_();
                if (scan.visited.add(neighbor)) scan.frontier.add(neighbor);
            }
        }
        if (scan.frontier.isEmpty()) {
            Region result = scan.region;
            if (!scan.neighbors.isEmpty()) {
                // Merge touching regions into one, preferring one that already has a resident.
                HashSet<Region> connected = new HashSet<>(scan.neighbors);
                connected.add(result);
                // The canonical region is the first one in list order that has a resident, or else
                // the first one in the merged set in list order.
                Region canonical = regions.stream().filter(connected::contains).filter(region -> region.resident != null).findFirst()
                        .orElseGet(() -> regions.stream().filter(connected::contains).findFirst().orElseThrow());
                for (Region other : connected) {
                    if (other == canonical) continue;
                    canonical.cells.addAll(other.cells);
                    // Floors are appended only while the canonical list holds fewer than 64, so
                    // after a merge it can grow past that cap.
                    if (canonical.floors.size() < 64) canonical.floors.addAll(other.floors);
                    // A second resident is retired and removed from every server level, so the
                    // merged region keeps a single sage.
                    if (other.resident != null && !other.resident.equals(canonical.resident)) {
                        retired.add(other.resident);
                        for (ServerLevel world : level.m_7654_().m_129785_()) {
                            Entity duplicate = world.m_8791_(other.resident);
                            if (duplicate != null) duplicate.m_146870_();
                        }
                    }
                    regions.remove(other);
                }
                result = canonical;
            }
            for (long cell : result.cells) membership.put(cell, result);
            scan = null;
            m_77762_();
        }
    }

    /**
     * Accepts a floor only if a 13-by-13 area centred on the feet lies inside the border, has
     * loaded corners and is in the cave biome. Every column must also stand on a block with a
     * solid top face, have no fluid in that block and not be the excluded block type, and have 12
     * blocks of air above it.
     */
    static boolean safeFloor(ServerLevel level, BlockPos feet) {
        if (SageSpawnRules.isVillage(level, feet)) return false;
        int radius = 6;
        int height = 12;
        if (feet.m_123342_() > 48 || !level.m_6857_().m_61937_(feet.m_7918_(-radius, 0, -radius)) || !level.m_6857_().m_61937_(feet.m_7918_(radius, height, radius)) ||
                !level.m_46805_(feet.m_7918_(-radius, 0, -radius)) || !level.m_46805_(feet.m_7918_(radius, 0, radius)) || !level.m_204166_(feet).m_203565_(RyuchiCaveBiome.KEY)) return false;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                BlockPos base = feet.m_7918_(x, 0, z);
                if (!level.m_8055_(base.m_7495_()).m_60783_(level, base.m_7495_(), Direction.UP) || !level.m_6425_(base.m_7495_()).m_76178_() || level.m_8055_(base.m_7495_()).m_60713_(Blocks.f_50450_)) return false;
                for (int y = 0; y < height; y++) if (!level.m_8055_(base.m_6630_(y)).m_60795_()) return false;
            }
        }
        return true;
    }

    /**
     * Spawning is held back in the region currently being scanned, unless it is the only region.
     */
    boolean canSpawnIn(Region region) { return scan == null || scan.region != region || regions.size() == 1; }
    /**
     * Returns true only when a new sage was spawned and added. If a resident already exists, the
     * method may build a throne for it and still returns false.
     */
    boolean spawnResident(ServerLevel level, Region region) {
        if (!canSpawnIn(region)) return false;
        if (region.floors.isEmpty()) return false;
        if (region.resident != null) {
            Entity existing = level.m_8791_(region.resident);
            // Builds a throne only for a resident that is loaded, still inside this region and has
            // no throne yet, and for which the m_21824_ check is false.
            if (existing instanceof WhiteSnakeSageEntity sage && !sage.m_21824_() && !SageThrones.hasThrone(sage) && regionAt(sage.m_20183_()) == region) {
                // Each attempt uses the next floor; with three floors, successive calls use
                // indexes 0, 1, 2, then 0 again.
                BlockPos floor = region.floors.get(region.nextFloor++ % region.floors.size());
                level.m_46745_(floor);
                if (safeFloor(level, floor) && SageThrones.canBuild(level, floor, true)) SageThrones.build(level, floor, sage, true);
            }
            return false;
        }
        BlockPos feet = region.floors.get(region.nextFloor++ % region.floors.size());
        level.m_46745_(feet);
        // If a saved throne structure already stands on this floor, the sage is seated on it
        // rather than having a new throne built.
        boolean recovered = SageThroneStructures.get(level).locations(true).contains(feet);
        if (!safeFloor(level, feet) || !recovered && !SageThrones.canBuild(level, feet, true)) return false;
        WhiteSnakeSageEntity sage = GaldeTra.WHITE_SNAKE_SAGE.get().m_20615_(level);
        if (sage == null) return false;
        sage.m_7678_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5, 0.0F, 0.0F);
        if (!level.m_45786_(sage)) return false;
        region.resident = sage.m_20148_();
        m_77762_();
        // The resident id is set before the sage is added, and cleared again if adding fails.
        if (!level.m_7967_(sage)) {
            region.resident = null;
            return false;
        }
        if (recovered) SageThrones.seat(level, feet, sage, true);
        else SageThrones.build(level, feet, sage, true);
        return true;
    }

    /**
     * Resolves a travel destination in the region around feet: it discovers the region if needed,
     * replaces a resident reported absent, and returns the result of SageBiomeTravel.resident.
     * Returns null when feet is not in a region.
     */
    ReverseSummoning.Destination ensureForTravel(ServerLevel level, BlockPos feet) {
        discover(level, feet);
        Region region = regionAt(feet);
        if (region == null) return null;
        boolean throneFloor = false;
        if (region.resident != null && SageBiomeTravel.absent(level, ReverseSummoning.Kind.SNAKE, region.resident)) {
            region.resident = null;
            List<BlockPos> thrones = SageThroneStructures.get(level).locations(true);
            // Points nextFloor at the first floor that already holds a throne, so the next spawn
            // reuses that throne.
            for (int index = 0; index < region.floors.size(); index++) if (thrones.contains(region.floors.get(index))) { region.nextFloor = index; throneFloor = true; break; }
            m_77762_();
        }
        if (region.resident == null) {
            // Before spawning, adopts any living sage already loaded inside the region.
            for (Entity entity : level.m_8583_()) if (entity instanceof WhiteSnakeSageEntity sage && sage.m_6084_() && regionAt(sage.m_20183_()) == region) { region.resident = sage.m_20148_(); m_77762_(); break; }
            // Inserting the traveller's floor at the front shifts the other floors by one, so
            // nextFloor is bumped to keep pointing at the throne floor.
            if (safeFloor(level, feet) && !region.floors.contains(feet)) { region.floors.add(0, feet.m_7949_()); if (throneFloor) region.nextFloor++; }
            spawnResident(level, region);
            if (region.resident == null) placeNearby(level, region, feet);
        }
        return SageBiomeTravel.resident(level, region.resident, region.floors);
    }

    /**
     * Searches up to 8 columns of the spiral per call. A first call with a null entrance sets the
     * entrance from readyFloor; the search then always centres on the region's entrance.
     */
    boolean placeNearby(ServerLevel level, Region region, BlockPos readyFloor) {
        if (readyFloor == null || region.resident != null || !canSpawnIn(region)) return false;
        if (region.entrance == null) { region.entrance = readyFloor.m_7949_(); m_77762_(); }
        readyFloor = region.entrance;
        // The spiral restarts when the anchor is more than 32 blocks (squared distance 1024) from
        // the entrance.
        if (region.searchAnchor == null || region.searchAnchor.m_123331_(readyFloor) > 1024) { region.searchAnchor = readyFloor.m_7949_(); region.nearbyColumn = 0; }
        for (int columns = 0; columns < 8; columns++) {
            // Walk a square spiral of columns around the search anchor, one step per attempt.
            int index = region.nearbyColumn++ % 625;
            // Ring r holds the indexes from (2r-1)² to (2r+1)²-1. Index 1 gives ring 1, offset 0,
            // segment 0, which is cell (-1, -1); index 8 gives segment 3, step 1, which is (-1,
            // 0); index 9 starts ring 2 at (-2, -2).
            int ring = (int) Math.ceil((Math.sqrt(index + 1) - 1) / 2.0);
            int side = Math.max(1, ring * 2);
            int offset = index - (2 * ring - 1) * (2 * ring - 1);
            int x = 0;
            int z = 0;
            if (ring > 0) {
                int segment = offset / side;
                int steps = offset % side;
                x = switch (segment) { case 0 -> -ring + steps; case 1 -> ring; case 2 -> ring - steps; default -> -ring; };
                z = switch (segment) { case 0 -> -ring; case 1 -> -ring + steps; case 2 -> ring; default -> ring - steps; };
            }
            BlockPos column = region.searchAnchor.m_7918_(x * 4, 0, z * 4);
            // Loads the chunks at four corner offsets around the column, so the site checks below
            // can read the area.
            level.m_46745_(column.m_7918_(-7, 0, -8));
            level.m_46745_(column.m_7918_(7, 0, 7));
            level.m_46745_(column.m_7918_(-7, 0, 7));
            level.m_46745_(column.m_7918_(7, 0, -8));
            // Scans up to 48 blocks from the column's height, alternating below and above: 0, -1,
            // +1, -2, +2, and so on. Distance 0 is checked only once.
            for (int distance = 0; distance <= 48; distance++) for (int direction : new int[] {-1, 1}) {
                if (distance == 0 && direction == 1) continue;
                BlockPos feet = column.m_6630_(distance * direction);
                // Feet must be at least 12 blocks above the build floor and no higher than 48.
                if (SageSpawnRules.isVillage(level, feet) || feet.m_123342_() < level.m_141937_() + 12 || feet.m_123342_() > 48) continue;
                Region occupied = regionAt(feet);
                if (occupied != null && occupied != region) continue;
                // A null result means the site cannot be prepared; otherwise its block changes are
                // applied only after the sage has been added.
                Map<BlockPos, BlockState> site = SnakeThroneSite.preparation(level, feet);
                if (site == null) continue;
                WhiteSnakeSageEntity sage = GaldeTra.WHITE_SNAKE_SAGE.get().m_20615_(level);
                if (sage == null) return false;
                sage.m_7678_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5, 180.0F, 0.0F);
                // Skips a position whose bounding box already overlaps any other entity.
                if (!level.m_45933_(sage, sage.m_20191_()).isEmpty()) continue;
                region.resident = sage.m_20148_();
                if (!level.m_7967_(sage)) { region.resident = null; return false; }
                site.forEach((place, state) -> level.m_7731_(place, state, 3));
                SageThrones.build(level, feet, sage, true);
                // A placed site replaces all stored floors, so later spawns return to this throne.
                region.floors.clear();
                region.floors.add(feet);
                region.nextFloor = 0;
                m_77762_();
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel world && event.getEntity() instanceof WhiteSnakeSageEntity
                && get(world.m_7654_().m_129783_()).retired.contains(event.getEntity().m_20148_())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || !level.m_46472_().equals(Level.f_46428_)) return;
        RyuchiSageSpawning state = get(level);
        state.advance(level);
        if (level.m_46467_() % 20 != 0) return;
        HashSet<Region> ready = new HashSet<>();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_() || !player.m_6084_()) continue;
            BlockPos feet = player.m_20183_();
            Region region = state.regionAt(feet);
            if (region == null) {
                state.discover(level, feet);
                continue;
            }
            // A region with neither a resident nor an entrance is rescanned from the player's
            // position, with its floors reset.
            if (region.resident == null && region.entrance == null && state.scan == null) {
                region.entrance = feet.m_7949_();
                region.floors.clear();
                region.nextFloor = 0;
                state.scan = new Scan(cellAt(feet), region);
                state.m_77762_();
            }
            state.spawnResident(level, region);
            // spawnResident runs once per player, but placeNearby runs at most once per region on
            // each pass.
            if (ready.add(region)) state.placeNearby(level, region, region.entrance);
        }
        // The region being scanned also gets a spawn attempt when no player stands in it.
        if (state.scan != null && ready.add(state.scan.region)) {
            state.spawnResident(level, state.scan.region);
            state.placeNearby(level, state.scan.region, state.scan.region.entrance);
        }
    }

    /**
     * State for one flood fill: a FIFO frontier, cells already queued, neighbouring regions met
     * along the way, and a small chunk cache.
     */
    private static final class Scan {
        final ArrayDeque<Long> frontier = new ArrayDeque<>();
        final LongOpenHashSet visited = new LongOpenHashSet();
        /**
         * The access-ordered map evicts the least recently used chunk once a ninth chunk is added.
         */
        final Map<Long, LevelChunk> chunks = new LinkedHashMap<>(16, 0.75F, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Long, LevelChunk> eldest) { return size() > 8; }
        };
        final Set<Region> neighbors = new HashSet<>();
        final Region region;

        Scan(long origin, Region region) {
            this.region = region;
            frontier.add(origin);
            visited.add(origin);
        }
    }
}
