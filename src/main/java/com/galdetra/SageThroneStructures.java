/*
 * Keeps a per-level saved index of sage thrones and makes each one findable as a structure. record
 * writes a structure start into the throne's chunk, adds a reference to it from every chunk the
 * throne's box covers, and adds an entry to the index. find and nearest weigh those entries
 * against a vanilla search result. Sages that join a server level with a stored throne go into a
 * static queue, and the server tick records them, at most four per tick.
 */
package com.galdetra;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class SageThroneStructures extends SavedData {
    private record Migration(ServerLevel level, TamableAnimal sage, boolean snake) {}
    /**
     * Shared by all levels. join fills it, tick drains it, and stopped empties it so no level or
     * entity is held past server stop.
     */
    private static final Queue<Migration> MIGRATIONS = new ConcurrentLinkedQueue<>();

    public static final ResourceKey<Structure> TOAD = key("toad_sage_throne");
    public static final ResourceKey<Structure> SNAKE = key("snake_sage_throne");

    private static ResourceKey<Structure> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("galdetra", name));
    }

    private static final class Entry {
        final BlockPos pos;
        final boolean snake;
        /**
         * Set once a search with skipReferenced picks this throne, so later searches of that kind
         * pass over it. It is saved as Referenced.
         */
        boolean referenced;

        Entry(BlockPos pos, boolean snake) {
            this.pos = pos;
            this.snake = snake;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    List<BlockPos> locations(boolean snake) {
        return entries.stream().filter(entry -> entry.snake == snake).map(entry -> entry.pos).toList();
    }

    /**
     * Loads the index stored as galdetra_sage_thrones in this level's data storage, or creates an
     * empty one, so each level has its own index.
     */
    static SageThroneStructures get(ServerLevel level) {
        return level.m_8895_().m_164861_(SageThroneStructures::load,
            SageThroneStructures::new, "galdetra_sage_thrones");
    }

    static SageThroneStructures load(CompoundTag tag) {
        SageThroneStructures index = new SageThroneStructures();
        // Type 10 asks for compound elements. Positions are stored as packed longs, matching the
        // save method.
        for (Tag value : tag.m_128437_("Thrones", 10)) {
            CompoundTag saved = (CompoundTag)value;
            Entry entry = new Entry(BlockPos.m_122022_(saved.m_128454_("Pos")), saved.m_128471_("Snake"));
            entry.referenced = saved.m_128471_("Referenced");
            index.entries.add(entry);
        }
        return index;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Entry entry : entries) {
            CompoundTag saved = new CompoundTag();
            saved.m_128356_("Pos", entry.pos.m_121878_());
            saved.m_128379_("Snake", entry.snake);
            saved.m_128379_("Referenced", entry.referenced);
            list.add(saved);
        }
        tag.m_128365_("Thrones", list);
        return tag;
    }

    // Attaches a structure start for the throne to its chunk and references it from every chunk it covers.
    static void record(ServerLevel level, BlockPos feet, boolean snake) {
        SageThroneStructures data = get(level);
        // Recording the same throne kind at the same feet position again does nothing, so repeated
        // joins of one sage don't stack pieces.
        if (data.entries.stream().anyMatch(e -> e.snake == snake && e.pos.equals(feet))) return;
        Holder.Reference<Structure> structure = level.m_9598_()
            .m_175515_(Registries.f_256944_).m_246971_(snake ? SNAKE : TOAD);
        // These extents match plan in SageThrones: the floor sits one block below the feet, the
        // top row is at +5 or +11, and the front trim sits one block past -radius on z. For a toad
        // at feet (0,64,0) the box is x -3..3, y 63..69, z -4..3.
        int radius = snake ? 7 : 3;
        BoundingBox bounds = new BoundingBox(
            feet.m_123341_() - radius, feet.m_123342_() - 1, feet.m_123343_() - radius - 1,
            feet.m_123341_() + radius, feet.m_123342_() + (snake ? 11 : 5), feet.m_123343_() + radius
        );
        ChunkPos startChunk = new ChunkPos(feet);
        LevelChunk chunk = level.m_46745_(feet);
        StructureStart previous = chunk.m_213652_(structure.m_203334_());
        ArrayList<StructurePiece> pieces = new ArrayList<>();
        // If the chunk already has a valid start for this structure, its pieces and reference
        // count are kept, so two thrones starting in one chunk share one start.
        if (previous != null && previous.m_73603_()) pieces.addAll(previous.m_73602_());
        pieces.add(new SageThroneStructure.Piece(bounds));
        chunk.m_213792_(structure.m_203334_(), new StructureStart(structure.m_203334_(), startChunk,
            previous == null ? 0 : previous.m_73608_(), new PiecesContainer(pieces)));
        // Marks the chunk as changed so the new start is written when it saves.
        chunk.m_8092_(true);
        // Shifting block coordinates right by 4 gives chunk coordinates. A snake throne at x=5
        // spans x -2..12, which is chunks -1 and 0. The start chunk is covered and referenced too.
        for (int x = bounds.m_162395_() >> 4; x <= bounds.m_162399_() >> 4; x++) {
            for (int z = bounds.m_162398_() >> 4; z <= bounds.m_162401_() >> 4; z++) {
                LevelChunk covered = level.m_6325_(x, z);
                covered.m_213843_(structure.m_203334_(), startChunk.m_45588_());
                covered.m_8092_(true);
            }
        }
        data.entries.add(new Entry(feet.m_7949_(), snake));
        data.m_77762_();
    }

    public static Pair<BlockPos, Holder<Structure>> nearest(ServerLevel level, HolderSet<Structure> targets,
        BlockPos from, boolean skipReferenced, Pair<BlockPos, Holder<Structure>> vanilla) {
        return get(level).find(level, targets, from, skipReferenced, vanilla);
    }

    // Returns the closest recorded throne if it beats the vanilla result, otherwise the vanilla result.
    Pair<BlockPos, Holder<Structure>> find(ServerLevel level, HolderSet<Structure> targets,
        BlockPos from, boolean skipReferenced, Pair<BlockPos, Holder<Structure>> vanilla) {
        Entry best = null;
        // Squared distances are compared, and with no vanilla result any eligible throne wins. A
        // vanilla hit 100 blocks away scores 10000, so a throne 30 blocks away (900) replaces it.
        // On a tie the vanilla result is kept.
        double distance = vanilla == null ? Double.MAX_VALUE : from.m_123331_(vanilla.getFirst());
        for (Entry entry : entries) {
            // Skips thrones outside the world border, and thrones already referenced when
            // skipReferenced is set.
            if (skipReferenced && entry.referenced || !level.m_6857_().m_61937_(entry.pos)) continue;
            ResourceKey<Structure> key = entry.snake ? SNAKE : TOAD;
            if (targets.m_203614_().noneMatch(holder -> holder.m_203565_(key))) continue;
            double candidate = from.m_123331_(entry.pos);
            if (candidate < distance) {
                best = entry;
                distance = candidate;
            }
        }
        if (best == null) return vanilla;
        // Marking the chosen throne referenced, and the index dirty, makes the next skipReferenced
        // search move on to another throne.
        if (skipReferenced) { best.referenced = true; m_77762_(); }
        return Pair.of(best.pos, level.m_9598_().m_175515_(Registries.f_256944_)
            .m_246971_(best.snake ? SNAKE : TOAD));
    }

    static void registerExisting(ServerLevel level, TamableAnimal sage, boolean snake) {
        CompoundTag tag = sage.getPersistentData();
        if (SageThrones.hasThrone(sage)
            && level.m_46472_().m_135782_().toString().equals(tag.m_128461_("SageThroneDimension"))) {
            record(level, BlockPos.m_122022_(tag.m_128454_("SageThrone")), snake);
        }
    }

    // Sages that already have a throne are queued and recorded later, a few per server tick.
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Ignores client levels and cancelled joins.
        if (!(event.getLevel() instanceof ServerLevel level) || event.isCanceled()) return;
        if (event.getEntity() instanceof GamamaruEntity sage && SageThrones.hasThrone(sage)) {
            MIGRATIONS.add(new Migration(level, sage, false));
        } else if (event.getEntity() instanceof WhiteSnakeSageEntity snakeSage
            && SageThrones.hasThrone(snakeSage)) {
            MIGRATIONS.add(new Migration(level, snakeSage, true));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Handles at most four queued sages per tick and leaves the rest for later ticks. Sages
        // removed since joining are dropped without being recorded.
        for (int count = 0; count < 4; count++) {
            Migration migration = MIGRATIONS.poll();
            if (migration == null) break;
            if (!migration.sage.m_213877_()) registerExisting(migration.level, migration.sage, migration.snake);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        MIGRATIONS.clear();
    }

}
