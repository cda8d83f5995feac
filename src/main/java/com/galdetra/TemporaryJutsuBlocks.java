/*
 * Tracks block states that were written temporarily and writes the earlier state back when each
 * one expires, keeping the records as per-level saved data. place, replace and moveTerrain write a
 * block and record its previous state, placed state and expiry game time in one map per level.
 * restore, releaseTerrain and the tick scan write the previous state back only while the world
 * still holds the placed state. The break, piston and explosion handlers stop tracked blocks from
 * being mined, moved or blown up, and revert them where they can. nextExpiry lets the tick skip
 * scanning until the earliest expiry is reached.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Temporary block changes made by jutsu, saved per level and restored once they expire.
 */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class TemporaryJutsuBlocks extends SavedData {
    /**
     * previous is written back on restore, and placed is compared against the world to decide
     * whether the block still belongs to the entry. expires is an absolute game time. formation is
     * null unless moveTerrain created the entry, and only formation entries pass owns,
     * releaseTerrain and occupiedSource.
     */
    private record Entry(BlockState previous, BlockState placed, long expires, UUID formation) {
        Entry(BlockState previous, BlockState placed, long expires) {
            this(previous, placed, expires, null);
        }
    }

    /**
     * Keyed by position, so a position holds at most one entry; canPlace and replace refuse
     * positions that already have one.
     */
    private final Map<BlockPos, Entry> entries = new HashMap<>();
    /**
     * Set by load when any saved entry carries a formation. It forces a scan on the next level
     * tick, and restoreExpired clears it.
     */
    private boolean startupRecovery;
    /**
     * Lower bound on the earliest expiry: track only lowers it, and restoreExpired rebuilds it.
     * restore removes entries without raising it, so a stale low value only causes one extra scan.
     * With entries expiring at 1200 and 1500, the scan at 1200 restores the first and sets this to
     * 1500.
     */
    private long nextExpiry = Long.MAX_VALUE;

    /**
     * Fetches or creates the level's data under one fixed name, using load for stored data and the
     * no-argument constructor otherwise; every static entry point goes through here, so callers in
     * one level share the same map.
     */
    private static TemporaryJutsuBlocks get(ServerLevel level) {
        return level.m_8895_().m_164861_(tag -> load(level, tag),
                TemporaryJutsuBlocks::new, "galdetra_temporary_jutsu_blocks");
    }

    /**
     * Needs the position to pass m_46805_, the world-border check and the m_151570_ test, its
     * current state to pass m_60795_, no existing entry, and no living entity overlapping the
     * block's box, so the block is not placed inside an entity.
     */
    public static boolean canPlace(ServerLevel level, BlockPos position) {
        return level.m_46805_(position) && level.m_6857_().m_61937_(position)
                && !level.m_151570_(position)
                && level.m_8055_(position).m_60795_()
                && !get(level).entries.containsKey(position)
                && level.m_45976_(LivingEntity.class, new AABB(position)).isEmpty();
    }

    public static boolean place(ServerLevel level, BlockPos position, BlockState blockState, int ticks) {
        if (!canPlace(level, position)) return false;
        TemporaryJutsuBlocks blocks = get(level);
        // Read before writing so the entry can put this state back later.
        BlockState previous = level.m_8055_(position);
        // Every write in this class passes flag 3; if the write reports failure, nothing is
        // tracked.
        if (!level.m_7731_(position, blockState, 3)) return false;
        blocks.track(position, new Entry(previous, blockState, level.m_46467_() + ticks));
        // Marks the data dirty so the new entry is saved with the level.
        blocks.m_77762_();
        return true;
    }

    /**
     * Unlike place, this overwrites an existing block. The current state must equal expectedState
     * exactly, m_7702_ must return null and m_60800_ of expectedState must not be negative. The
     * entry then stores expectedState, which equals what was there.
     */
    public static boolean replace(ServerLevel level, BlockPos position, BlockState expectedState, BlockState blockState, int ticks) {
        if (!level.m_46805_(position) || !level.m_6857_().m_61937_(position)
                || level.m_151570_(position)
                || level.m_7702_(position) != null || !level.m_8055_(position).equals(expectedState)
                || expectedState.m_60800_(level, position) < 0) return false;
        TemporaryJutsuBlocks blocks = get(level);
        if (blocks.entries.containsKey(position)
                || !level.m_7731_(position, blockState, 3)) return false;
        blocks.track(position, new Entry(expectedState, blockState, level.m_46467_() + ticks));
        blocks.m_77762_();
        return true;
    }

    static boolean tracked(ServerLevel level, BlockPos position) {
        return get(level).entries.containsKey(position);
    }

    /**
     * True only while this formation's entry exists, the position passes m_46805_ and the world
     * still holds the placed state, with the leaf property ignored.
     */
    static boolean owns(ServerLevel level, BlockPos position, UUID formation) {
        Entry entry = get(level).entries.get(position);
        return entry != null && formation.equals(entry.formation)
                && level.m_46805_(position) && matchesPlacedBlock(level.m_8055_(position), entry.placed);
    }

    /**
     * replace does the checks and the write and tracks an entry without a formation; the second
     * track overwrites it with the formation attached, and the dirty mark set by replace still
     * covers it.
     */
    static boolean moveTerrain(ServerLevel level, BlockPos position, BlockState expected,
            BlockState placed, int ticks, UUID formation) {
        if (!replace(level, position, expected, placed, ticks)) return false;
        get(level).track(position, new Entry(expected, placed, level.m_46467_() + ticks, formation));
        return true;
    }

    /**
     * Only the formation that moved the block may release it; any other formation is ignored.
     */
    static void releaseTerrain(ServerLevel level, BlockPos position, UUID formation) {
        Entry entry = get(level).entries.get(position);
        if (entry == null || !formation.equals(entry.formation)) return;
        // Expire the entry now; restore at once unless an entity still occupies the source.
        get(level).track(position, new Entry(entry.previous, entry.placed, level.m_46467_(), formation));
        get(level).m_77762_();
        // If the position fails m_46805_ or the source is occupied, the entry stays with expiry
        // now, and the tick scan retries it every 10 ticks.
        if (level.m_46805_(position) && !occupiedSource(level, position, entry)) {
            restore(level, position, entry.placed);
        }
    }

    /**
     * Applies only to formation entries whose placed and current states both pass m_60795_ and
     * whose block box overlaps a living entity. Writing previous back then would put a block into
     * that entity, so restoration waits.
     */
    private static boolean occupiedSource(ServerLevel level, BlockPos position, Entry entry) {
        return entry.formation != null && entry.placed.m_60795_() && level.m_8055_(position).m_60795_()
                && !level.m_45976_(LivingEntity.class, new AABB(position)).isEmpty();
    }

    /**
     * placed must equal the tracked placed state exactly, so a caller holding an older state
     * cannot release a newer entry at the same position.
     */
    public static void restore(ServerLevel level, BlockPos position, BlockState placed) {
        if (!level.m_46805_(position)) return;
        TemporaryJutsuBlocks blocks = get(level);
        Entry entry = blocks.entries.get(position);
        if (entry == null || !entry.placed.equals(placed)) return;
        // Blocks changed by something else are left alone; the entry is still released.
        if (matchesPlacedBlock(level.m_8055_(position), entry.placed)) {
            level.m_7731_(position, entry.previous, 3);
        }
        blocks.entries.remove(position);
        blocks.m_77762_();
    }

    /**
     * Runs at lowest priority, after other handlers. A tracked block that still matches is not
     * mined but reverted, and no experience drops.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void breakTemporary(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entry entry = get(level).entries.get(event.getPos());
        if (entry != null && matchesPlacedBlock(event.getState(), entry.placed)) {
            event.setCanceled(true);
            event.setExpToDrop(0);
            restore(level, event.getPos(), entry.placed);
        }
    }

    @SubscribeEvent
    public static void piston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        PistonStructureResolver helper = event.getStructureHelper();
        // Skips when there is no resolver or m_60422_ on it returns false.
        if (helper == null || !helper.m_60422_()) return;
        TemporaryJutsuBlocks blocks = get(level);
        // Both lists from the resolver are checked. A single tracked block that still matches
        // cancels the whole piston move.
        List<BlockPos> positions = Stream.concat(
                helper.m_60436_().stream(), helper.m_60437_().stream()).toList();
        for (BlockPos position : positions) {
            Entry entry = blocks.entries.get(position);
            if (entry != null && matchesPlacedBlock(level.m_8055_(position), entry.placed)) {
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        TemporaryJutsuBlocks blocks = get(level);
        // Tracked blocks that still match are taken out of the explosion's list and reverted
        // instead. Untracked or altered blocks stay in the list.
        event.getAffectedBlocks().removeIf(position -> {
            Entry entry = blocks.entries.get(position);
            if (entry == null || !matchesPlacedBlock(level.m_8055_(position), entry.placed)) return false;
            restore(level, position, entry.placed);
            return true;
        });
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Acts once per tick, in the END phase, on server levels only.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        TemporaryJutsuBlocks blocks = get(level);
        // Scans only when startupRecovery forces it or game time has reached nextExpiry, so most
        // ticks skip the map.
        if (blocks.startupRecovery || level.m_46467_() >= blocks.nextExpiry) blocks.restoreExpired(level);
    }

    private void track(BlockPos position, Entry entry) {
        // Stores under position.m_7949_() and replaces any entry at that key; here the expiry can
        // only lower nextExpiry.
        entries.put(position.m_7949_(), entry);
        nextExpiry = Math.min(nextExpiry, entry.expires);
    }

    void restoreExpired(ServerLevel level) {
        startupRecovery = false;
        long now = level.m_46467_();
        // Rebuilt from the entries this pass keeps; if none remain it stays at Long.MAX_VALUE and
        // ticks stop scanning.
        nextExpiry = Long.MAX_VALUE;
        Iterator<Map.Entry<BlockPos, Entry>> iterator = entries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, Entry> entry = iterator.next();
            // An entry counts as expired once now reaches expires, so expiry 1200 is restored on
            // tick 1200.
            if (entry.getValue().expires > now) {
                nextExpiry = Math.min(nextExpiry, entry.getValue().expires);
                continue;
            }
            // Expired but not restorable yet: the entry stays and another scan is scheduled 10
            // ticks later.
            if (!level.m_46805_(entry.getKey()) || occupiedSource(level, entry.getKey(), entry.getValue())) {
                nextExpiry = Math.min(nextExpiry, now + 10L);
                continue;
            }
            // A block changed by something else keeps its current state, but its entry is still
            // removed.
            if (matchesPlacedBlock(level.m_8055_(entry.getKey()), entry.getValue().placed)) {
                level.m_7731_(entry.getKey(), entry.getValue().previous, 3);
            }
            // Removing through the iterator lets entries be dropped during the walk without
            // concurrent modification.
            iterator.remove();
            m_77762_();
        }
    }

    private static boolean matchesPlacedBlock(BlockState current, BlockState placed) {
        // Example: leaves placed with the leaf property at 7 that now read 3 compare equal,
        // because the placed value is copied into current before equals. A different block still
        // fails.
        if (placed.m_60734_() instanceof LeavesBlock && current.m_60713_(placed.m_60734_())) {
            // Leaf distance can change through neighbour updates without the block being replaced.
            current = current.m_61124_(LeavesBlock.f_54418_, placed.m_61143_(LeavesBlock.f_54418_));
        }
        return current.equals(placed);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        entries.forEach((position, entry) -> {
            CompoundTag compound = new CompoundTag();
            if (entry.formation != null) compound.m_128362_("Formation", entry.formation);
            compound.m_128356_("Pos", position.m_121878_());
            compound.m_128356_("Expires", entry.expires);
            compound.m_128365_("Previous", NbtUtils.m_129202_(entry.previous));
            compound.m_128365_("Placed", NbtUtils.m_129202_(entry.placed));
            list.add(compound);
        });
        tag.m_128365_("Blocks", list);
        return tag;
    }

    /**
     * Rebuilds entries through track so nextExpiry is set. Plain entries keep their saved expiry.
     * Formation entries get expiry 0 and set startupRecovery, so the first tick after loading
     * restores moved terrain rather than keeping it.
     */
    static TemporaryJutsuBlocks load(ServerLevel level, CompoundTag tag) {
        TemporaryJutsuBlocks blocks = new TemporaryJutsuBlocks();
        HolderLookup<Block> blocksHolder = level.m_246945_(Registries.f_256747_);
        // Type 10 selects compound elements; a list of another type comes back empty.
        ListTag list = tag.m_128437_("Blocks", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag compound = list.m_128728_(index);
            UUID formation = compound.m_128403_("Formation") ? compound.m_128342_("Formation") : null;
            if (formation != null) blocks.startupRecovery = true;
            blocks.track(BlockPos.m_122022_(compound.m_128454_("Pos")), new Entry(
                    NbtUtils.m_247651_(blocksHolder, compound.m_128469_("Previous")),
                    NbtUtils.m_247651_(blocksHolder, compound.m_128469_("Placed")),
                    formation == null ? compound.m_128454_("Expires") : 0L, formation));
        }
        return blocks;
    }
}
