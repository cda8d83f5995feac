/*
 * Adds two operator commands under "ryuchi": repair repaints the Ryuchi Cave biome into the chunks
 * around the player, and enter finds the nearest Ryuchi Cave biome and queues a search for a
 * landing spot. The enter command only builds an ordered list of candidate chunks and stores it in
 * a map keyed by player UUID. The server tick handler then advances one search by one chunk per
 * tick, using findLanding and safeFloor, and teleports the player to the first landing that
 * passes. A search ends with a message when the list runs out, or silently when the player no
 * longer passes the tick checks. Server stop empties the map.
 */
package com.galdetra;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class RyuchiCaveTravel {
    /**
     * Immutable snapshot of one pending search, where index is the next entry of chunks to test,
     * so advancing means storing a new record with index plus one.
     */
    private record Search(ServerPlayer player, ServerLevel level, List<ChunkPos> chunks, int index) {}

    /**
     * Keyed by player UUID, so running enter again replaces that player's earlier search; across
     * all players only the first entry in HashMap iteration order advances each tick.
     */
    private static final Map<UUID, Search> SEARCHES = new HashMap<>();

    private RyuchiCaveTravel() {}

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Registered as its own ryuchi tree with the same requirement as enter; Brigadier merges
        // literal nodes with the same name, so both subcommands sit under one root.
        event.getDispatcher().register(Commands.m_82127_("ryuchi").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("repair").executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    ServerLevel level = player.m_284548_();
                    BlockPos pos = player.m_20183_();
                    // Refuses at y 48 or above, the same ceiling findLanding scans up to, or when
                    // the level test on pos holds; returning 0 reports no success.
                    if (pos.m_123342_() >= 48 || level.m_45527_(pos)) {
                        context.getSource().m_81352_(Component.m_237113_("Stand inside the underground Ryuchi chamber to repair its biome."));
                        return 0;
                    }
                    // The repainted chunk count also becomes the command's result.
                    int chunks = repairBiome(level, pos);
                    context.getSource().m_288197_(() -> Component.m_237113_("Repaired underground Ryuchi biome in " + chunks + " loaded chunks around you. Blocks are unchanged. Snakes can spawn when normal mob-spawning conditions allow."), false);
                    return chunks;
                })));
        event.getDispatcher().register(Commands.m_82127_("ryuchi").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("enter").executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    ServerLevel level = player.m_284548_();
                    // The 6400 radius matches the failure text below; a null result means no biome
                    // matched the Ryuchi key.
                    Pair<BlockPos, Holder<Biome>> located = level.m_215069_(biome -> biome.m_203565_(RyuchiCaveBiome.KEY), player.m_20183_(), 6400, 32, 64);
                    if (located == null) {
                        context.getSource().m_81352_(Component.m_237113_("No Ryuchi Cave biome found within 6400 blocks."));
                        return 0;
                    }
                    ChunkPos center = new ChunkPos(located.getFirst());
                    // Candidate chunks ordered in rings of growing distance from the located biome
                    ArrayList<ChunkPos> chunks = new ArrayList<>();
                    // Ring r adds the 8r chunks on its border (one chunk for r 0), so radii 0 to 8
                    // give 1 + 8 + 16 + ... + 64 = 289 chunks, a 17 by 17 square tried nearest
                    // first.
                    for (int radius = 0; radius <= 8; radius++) {
                        for (int x = -radius; x <= radius; x++) {
                            for (int z = -radius; z <= radius; z++) {
                                if (Math.max(Math.abs(x), Math.abs(z)) == radius) chunks.add(new ChunkPos(center.f_45578_ + x, center.f_45579_ + z));
                            }
                        }
                    }
                    // The command returns before any chunk is tested; tick does the actual search
                    // later.
                    SEARCHES.put(player.m_20148_(), new Search(player, level, chunks, 0));
                    context.getSource().m_288197_(() -> Component.m_237113_("Searching Ryuchi Cave for a dry floor and open headroom..."), false);
                    return 1;
                })));
    }

    /**
     * Repaints every chunk in the 13 by 13 grid around pos that the lookup returns, up to 169,
     * collects them for the call at the end, and returns how many were repainted.
     */
    static int repairBiome(ServerLevel level, BlockPos pos) {
        Holder.Reference<Biome> biome = level.m_9598_().m_175515_(Registries.f_256952_).m_246971_(RyuchiCaveBiome.KEY);
        ArrayList<ChunkAccess> changed = new ArrayList<>();
        ChunkPos center = new ChunkPos(pos);
        // Chamber centre is 20 above the player, clamped to -24..16, the band the carver also
        // probes; standing at y -30 gives -10, standing at y 10 gives 30, clamped to 16.
        double centerY = Math.min(16, Math.max(-24, pos.m_123342_() + 20));
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                ChunkAccess chunk = level.m_6522_(center.f_45578_ + dx, center.f_45579_ + dz, ChunkStatus.f_62326_, false);
                if (chunk == null) continue;
                // A 72 radius equals the largest radius the carver picks (56 plus up to 16), so
                // the repaint reaches at least as far sideways as any carved chamber.
                RyuchiCaveBiome.paintChamber(chunk, biome, pos.m_123341_() + 0.5D, centerY, pos.m_123343_() + 0.5D, 72.0D, 32.0D);
                chunk.m_8092_(true);
                changed.add(chunk);
            }
        }
        level.m_7726_().f_8325_.m_274524_(changed);
        return changed.size();
    }

    /**
     * Accepts feet only if each column of the 3 by 3 patch centred on it passes the containment
     * test, has a floor below that passes the upward-face test, has no fluid, and is not the
     * excluded block, and has six clear blocks of headroom from feet upward.
     */
    static boolean safeFloor(ServerLevel level, BlockPos feet) {
        // The bounds test keeps one block above the minimum height for the floor, and y + 6 below
        // the maximum so the headroom column fits.
        if (!level.m_6857_().m_61937_(feet) || feet.m_123342_() < level.m_141937_() + 1 || feet.m_123342_() + 6 >= level.m_151558_()) return false;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            BlockPos base = feet.m_7918_(dx, 0, dz);
            if (!level.m_6857_().m_61937_(base)) return false;
            BlockState ground = level.m_8055_(base.m_7495_());
            if (!ground.m_60783_(level, base.m_7495_(), Direction.UP) || !level.m_6425_(base.m_7495_()).m_76178_() || ground.m_60713_(Blocks.f_50450_)) return false;
            for (int dy = 0; dy < 6; dy++) if (!level.m_8055_(base.m_6630_(dy)).m_60795_()) return false;
        }
        return true;
    }

    /**
     * Tries a 7 by 7 grid of odd local offsets 1..13, so safeFloor's 3 by 3 patch stays within
     * this chunk, and in each column scans y upward from max(-50, minimum + 1) to 48, returning
     * the lowest spot that passes the block test, lies in the Ryuchi biome and satisfies
     * safeFloor, or null.
     */
    static BlockPos findLanding(ServerLevel level, ChunkPos chunk) {
        level.m_6325_(chunk.f_45578_, chunk.f_45579_);
        for (int x = 1; x < 15; x += 2) for (int z = 1; z < 15; z += 2) for (int y = Math.max(-50, level.m_141937_() + 1); y <= 48; y++) {
            BlockPos pos = new BlockPos(chunk.m_45604_() + x, y, chunk.m_45605_() + z);
            if (level.m_8055_(pos).m_60795_() && level.m_204166_(pos).m_203565_(RyuchiCaveBiome.KEY) && safeFloor(level, pos)) return pos;
        }
        return null;
    }

    // Advances the first pending search by one chunk per server tick
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Works once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Iterator<Map.Entry<UUID, Search>> iterator = SEARCHES.entrySet().iterator();
        if (!iterator.hasNext()) return;
        Map.Entry<UUID, Search> entry = iterator.next();
        Search search = entry.getValue();
        ServerPlayer player = search.player();
        // Drops the search without a message if the player fails either state check or is no
        // longer in the level being searched.
        if (player.m_9232_() || !player.m_6084_() || player.m_284548_() != search.level()) {
            iterator.remove();
            return;
        }
        BlockPos landing = findLanding(search.level(), search.chunks().get(search.index()));
        if (landing != null) {
            Vec3 destination = Vec3.m_82539_(landing);
            // Shifts the player's bounding box by the offset to destination and teleports only if
            // the level check on that box passes; otherwise the next chunk is tried.
            if (search.level().m_45756_(player, player.m_20191_().m_82383_(destination.m_82546_(player.m_20182_())))) {
                player.m_8127_();
                player.m_8999_(search.level(), destination.f_82479_, destination.f_82480_, destination.f_82481_, player.m_146908_(), player.m_146909_());
                player.m_20256_(Vec3.f_82478_);
                player.f_19789_ = 0.0F;
                player.m_213846_(Component.m_237113_("Entered Ryuchi Cave at " + landing.m_123344_() + "."));
                iterator.remove();
                return;
            }
        }
        // Reaching the list size means the last of the 289 chunks was just tried; otherwise
        // setValue swaps in the advanced record, which the entry allows during iteration without
        // changing the map's keys.
        if (search.index() + 1 >= search.chunks().size()) {
            player.m_213846_(Component.m_237113_("No safe open chamber found near that biome. You have not been moved. Older chunks keep their old terrain; search from a newly explored area."));
            iterator.remove();
        } else entry.setValue(new Search(player, search.level(), search.chunks(), search.index() + 1));
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Search records hold player and level references, so clearing keeps them from carrying
        // into a later server start.
        SEARCHES.clear();
    }
}
