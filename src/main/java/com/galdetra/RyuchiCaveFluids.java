/*
 * Removes water and lava from the underground Ryuchi cave biome, either written straight into a
 * chunk or live through the /ryuchi drain command. The command checks the player's spot, repairs
 * the biome, collects loaded chunks in rings around the player and queues a Drain keyed by player
 * UUID. The server tick then drains one chunk per tick from the oldest queued drain, replacing its
 * immutable Drain record with an advanced index and running count. This goes on until the list
 * ends or the player leaves, and server stop clears the queue.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class RyuchiCaveFluids {
    private record Drain(ServerPlayer player, ServerLevel level, List<ChunkPos> chunks, int index, int removed) {}

    /**
     * Insertion order lets the tick handler serve the oldest drain first; a repeat command from
     * the same player replaces that player's drain but keeps its queue position.
     */
    private static final Map<UUID, Drain> DRAINS = new LinkedHashMap<>();

    private RyuchiCaveFluids() {}

    public static boolean isDryCave(LevelReader level, BlockPos pos) {
        // Same depth rule as the biome painter: at most Y 48, inside build height, in a loaded
        // chunk, in the Ryuchi biome, and more than 8 blocks below the column's WORLD_SURFACE
        // height.
        return pos.m_123342_() <= 48
                && !level.m_151570_(pos)
                && level.m_46805_(pos)
                && level.m_204166_(pos).m_203565_(RyuchiCaveBiome.KEY)
                && pos.m_123342_() < level.m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_()) - 8;
    }

    public static boolean hasFloodFluid(BlockState state) {
        return state.m_60819_().m_205070_(FluidTags.f_13131_) || state.m_60819_().m_205070_(FluidTags.f_13132_);
    }

    public static BlockState dryState(BlockState state) {
        if (!hasFloodFluid(state)) return state;
        // Waterloggable blocks stay and only lose the flag; any other block holding the fluid
        // becomes the default state of the replacement block.
        if (state.m_61138_(BlockStateProperties.f_61362_)) {
            return state.m_61124_(BlockStateProperties.f_61362_, false);
        }
        return Blocks.f_50627_.m_49966_();
    }

    public static int drainChunk(LevelAccessor level, ChunkAccess chunk, boolean live) {
        int removed = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = chunk.m_7697_().m_45604_(); x <= chunk.m_7697_().m_45608_(); x++) {
            for (int z = chunk.m_7697_().m_45605_(); z <= chunk.m_7697_().m_45609_(); z++) {
                // Scans from the level minimum up to Y 48 or the top build layer, whichever is
                // lower; with a minimum of -64 that is 113 layers for each of the 256 columns.
                for (int y = level.m_141937_(); y <= Math.min(48, level.m_151558_() - 1); y++) {
                    pos.m_122178_(x, y, z);
                    BlockState state = chunk.m_8055_(pos);
                    if (hasFloodFluid(state) && isDryCave(level, pos)) {
                        // Live mode uses flag 3, which updates neighbours and clients; otherwise
                        // the state goes straight into the chunk.
                        if (live) level.m_7731_(pos, dryState(state), 3);
                        else chunk.m_6978_(pos, dryState(state), false);
                        removed++;
                    }
                }
            }
        }
        if (removed > 0) chunk.m_8092_(true);
        return removed;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("ryuchi")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("drain").executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    ServerLevel level = player.m_284548_();
                    BlockPos pos = player.m_20183_();
                    // Rejects spots at or above Y 48 or open to the sky, matching the 48 limit of
                    // isDryCave.
                    if (pos.m_123342_() >= 48 || level.m_45527_(pos)) {
                        context.getSource().m_81352_(Component.m_237113_("Stand inside the flooded underground Ryuchi cave first."));
                        return 0;
                    }
                    RyuchiCaveTravel.repairBiome(level, pos);
                    ChunkPos center = new ChunkPos(pos);
                    ArrayList<ChunkPos> chunks = new ArrayList<>();
                    // Lists chunks ring by ring out to Chebyshev radius 6, so the centre chunk
                    // drains first, for up to 169 chunks. Only chunks already loaded at full
                    // status are listed, so the command loads nothing.
                    for (int radius = 0; radius <= 6; radius++) {
                        for (int x = -radius; x <= radius; x++) {
                            for (int z = -radius; z <= radius; z++) {
                                if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                                if (level.m_6522_(center.f_45578_ + x, center.f_45579_ + z, ChunkStatus.f_62326_, false) != null) {
                                    chunks.add(new ChunkPos(center.f_45578_ + x, center.f_45579_ + z));
                                }
                            }
                        }
                    }
                    DRAINS.put(player.m_20148_(), new Drain(player, level, chunks, 0, 0));
                    context.getSource().m_288197_(() -> Component.m_237113_("Draining water and lava from the nearby underground Ryuchi biome..."), false);
                    return 1;
                })));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || DRAINS.isEmpty()) return;
        Iterator<Map.Entry<UUID, Drain>> iterator = DRAINS.entrySet().iterator();
        // Only the first entry advances each tick, so queued drains run one after another at one
        // chunk per tick; 169 chunks take 169 ticks.
        Map.Entry<UUID, Drain> entry = iterator.next();
        Drain drain = entry.getValue();
        // The drain is dropped without a message when m_9232_ is true for the player or the player
        // is in another level.
        if (drain.player().m_9232_() || drain.player().m_284548_() != drain.level()) {
            iterator.remove();
            return;
        }
        int removed = drain.removed();
        if (drain.index() < drain.chunks().size()) {
            ChunkPos pos = drain.chunks().get(drain.index());
            ChunkAccess chunk = drain.level().m_6522_(pos.f_45578_, pos.f_45579_, ChunkStatus.f_62326_, false);
            // A chunk unloaded since it was listed is skipped, but it still uses up a step.
            if (chunk != null) removed += drainChunk(drain.level(), chunk, true);
        }
        // Finishes on the last chunk; with an empty list the first tick finishes at once and
        // reports 0.
        if (drain.index() + 1 >= drain.chunks().size()) {
            drain.player().m_213846_(Component.m_237113_("Ryuchi drain complete: removed " + removed + " water/lava blocks or waterlogged states. Repeat farther along a larger cave if needed."));
            iterator.remove();
        } else {
            entry.setValue(new Drain(drain.player(), drain.level(), drain.chunks(), drain.index() + 1, removed));
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops queued drains so no player or level references outlive the server.
        DRAINS.clear();
    }
}
