/*
 * Moves a player into one of three Kaguya dimensions after a search for a landing spot that runs
 * over several server ticks, and later returns them to a saved point. A command or a direct call
 * to begin queues a Search holding the candidate chunks for the target level. The tick handler
 * then checks one chunk at a time, tries a fallback only on the last chunk, and calls
 * DimensionTravel to remember, transfer and forget the return point. The static SEARCHES map is
 * the only shared state; logout, server stop and returnToOrigin remove entries from it.
 */
package com.galdetra;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class KaguyaLavaTravel {
    public static final int SEARCH_RADIUS = 256;
    /**
     * begin does not apply this cap to the core and ice lists, which come from KaguyaCoreLanding
     * and KaguyaIceLanding.
     */
    public static final int MAX_SEARCH_CHUNKS = 8;

    /**
     * One pending search: the player, the level and position they started from, the target level,
     * the ordered candidate chunks, and the index of the next chunk to check.
     */
    private record Search(ServerPlayer player, ServerLevel origin, Vec3 start, ServerLevel target, List<ChunkPos> chunks,
                          int index) {
    }

    /**
     * Keyed by player UUID so a player has at most one search; insertion order decides which
     * search the tick handler serves next.
     */
    private static final Map<UUID, Search> SEARCHES = new LinkedHashMap<>();

    private KaguyaLavaTravel() {
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Registers galdetra dimension lava, ice, core and return; each branch returns 1 on
        // success and 0 when the called method returns false, and all four are gated by the same
        // requires check with argument 2.
        event.getDispatcher().register(Commands.m_82127_("galdetra").then(
                Commands.m_82127_("dimension").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("lava").executes(context -> enter(context.getSource().m_81375_()) ? 1 : 0))
                        .then(Commands.m_82127_("ice").executes(context -> enterIce(context.getSource().m_81375_()) ? 1 : 0))
                        .then(Commands.m_82127_("core").executes(context -> enterCore(context.getSource().m_81375_()) ? 1 : 0))
                        .then(Commands.m_82127_("return").executes(context -> returnToOrigin(context.getSource().m_81375_()) ? 1 : 0))));
    }

    public static boolean enter(ServerPlayer player) {
        return begin(player, KaguyaDimensions.LAVA);
    }

    public static boolean enterIce(ServerPlayer player) {
        return begin(player, KaguyaDimensions.ICE);
    }

    public static boolean enterCore(ServerPlayer player) {
        return begin(player, KaguyaDimensions.CORE);
    }

    private static String dimensionName(ServerLevel level) {
        if (level.m_46472_().equals(KaguyaDimensions.CORE)) {
            return "Kaguya's Core Dimension";
        }
        return level.m_46472_().equals(KaguyaDimensions.ICE) ? "Kaguya's Ice Dimension" : "Kaguya's Lava Dimension";
    }

    /**
     * Returns true only when a search was queued, not when the player has moved; the move happens
     * in later ticks.
     */
    private static boolean begin(ServerPlayer player, ResourceKey<Level> key) {
        ServerLevel level = player.m_20194_().m_129880_(key);
        if (level == null) {
            return fail(player, "That Kaguya dimension is not loaded on this server.");
        }
        if (player.m_9236_().m_46472_().equals(key)) {
            return fail(player, "You are already in " + dimensionName(level) + ".");
        }
        // Starting a second search while one is pending is refused rather than replacing it, so
        // its chunk index is not lost.
        if (SEARCHES.containsKey(player.m_20148_())) {
            return fail(player, "A safe landing search is already in progress.");
        }
        // The candidate list is chosen by target key; any key that is neither CORE nor ICE uses
        // the lava island scan below.
        List<ChunkPos> candidates = key.equals(KaguyaDimensions.CORE)
                ? KaguyaCoreLanding.candidates(level, player.m_20183_())
                : key.equals(KaguyaDimensions.ICE)
                ? KaguyaIceLanding.candidates(level, player.m_20183_())
                : candidateChunks(level, player.m_20183_());
        // The start level and position are stored so tick can cancel the search if the player
        // leaves that level or wanders off.
        SEARCHES.put(player.m_20148_(),
                new Search(player, player.m_284548_(), player.m_20182_(), level, candidates, 0));
        player.m_213846_(Component.m_237113_("Searching " + dimensionName(level) + " for safe ground..."));
        return true;
    }

    /**
     * Builds up to MAX_SEARCH_CHUNKS chunks around the origin whose density at three blocks above
     * sea level is above zero, and always returns at least one chunk.
     */
    static List<ChunkPos> candidateChunks(ServerLevel level, BlockPos origin) {
        LinkedHashSet<ChunkPos> candidates = new LinkedHashSet<>();
        WorldBorder border = level.m_6857_();
        // Clamps the centre to 32 blocks inside the world border; for example, a border minimum X
        // of -100 with origin x -500 gives centerX = max(-68, min(maxX - 32, -500)) = -68.
        int centerX = (int) Math.max(border.m_61955_() + 32.0, Math.min(border.m_61957_() - 32.0, origin.m_123341_()));
        int centerZ = (int) Math.max(border.m_61956_() + 32.0, Math.min(border.m_61958_() - 32.0, origin.m_123343_()));
        // Without a NoiseBasedChunkGenerator no density can be sampled, so the list falls through
        // to the single centre chunk.
        if (level.m_7726_().m_8481_() instanceof NoiseBasedChunkGenerator) {
            DensityFunction density = level.m_7726_().m_214994_()
                    .m_224578_().f_209391_();
            int sea = level.m_5736_();
            search:
            for (int radius = 0; radius <= 16; radius++) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        // Keeps only cells on the square ring at this radius, so rings are scanned
                        // from the inside out: 1 cell at radius 0, then 8 × radius cells, up to
                        // 1089 cells at radius 16.
                        if (Math.max(Math.abs(x), Math.abs(z)) != radius) {
                            continue;
                        }
                        int bx = centerX + x * 16;
                        int bz = centerZ + z * 16;
                        // A cell is accepted when the point is inside the border and the density
                        // value is not at or below zero.
                        if (border.m_61937_(new BlockPos(bx, sea, bz)) && !(density
                                .m_207386_(new DensityFunction.SinglePointContext(bx, sea + 3, bz)) <= 0.0)) {
                            candidates.add(new ChunkPos(BlockPos.m_274561_(bx, sea, bz)));
                            if (candidates.size() == MAX_SEARCH_CHUNKS) {
                                break search;
                            }
                        }
                    }
                }
            }
        }
        // Guarantees a non-empty list, so tick can always read index 0 and will treat that single
        // chunk as the last one.
        if (candidates.isEmpty()) {
            candidates.add(new ChunkPos(BlockPos.m_274561_(centerX, level.m_5736_(), centerZ)));
        }
        return List.copyOf(candidates);
    }

    @Nullable
    public static Vec3 findIslandLanding(ServerLevel level, Entity entity, ChunkPos chunk) {
        level.m_6325_(chunk.f_45578_, chunk.f_45579_);
        // Keeps the scan far enough from the chunk edge for the entity's m_20205_ value: 0.6 gives
        // max(2, ceil(1.3)) = 2 and columns 2, 4, …, 12 on each axis (36 in all); a value of 14 or
        // more gives a margin of 8 and no columns, so null is returned.
        int margin = Math.max(2, (int) Math.ceil(entity.m_20205_() / 2.0F + 1.0F));
        for (int x = margin; x < 16 - margin; x += 2) {
            for (int z = margin; z < 16 - margin; z += 2) {
                int bx = chunk.m_45604_() + x;
                int bz = chunk.m_45605_() + z;
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
                BlockPos feet = new BlockPos(bx, y, bz);
                // A column counts only if its heightmap top is at or above the m_5736_ level and
                // the block under the feet is Blocks.f_50134_; DimensionTravel.safe then makes the
                // final check.
                if (y >= level.m_5736_() && level.m_8055_(feet.m_7495_()).m_60713_(Blocks.f_50134_)) {
                    Vec3 point = Vec3.m_82539_(feet);
                    if (DimensionTravel.safe(level, entity, point)) {
                        return point;
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    public static Vec3 fallbackLanding(ServerLevel level, Entity entity, ChunkPos chunk) {
        // half is the platform's half-width: m_20205_ 0.6 gives max(2, 1 + 1) = 2, a 5 × 5
        // platform.
        int half = Math.max(2, (int) Math.ceil(entity.m_20205_() / 2.0F) + 1);
        // Entities needing a platform wider than 15 blocks, or with m_20206_ above 64, get no
        // fallback.
        if (half > 7 || entity.m_20206_() > 64.0F) {
            return null;
        }
        int x = chunk.m_45604_() + 8;
        int z = chunk.m_45605_() + 8;
        level.m_6325_(chunk.f_45578_, chunk.f_45579_);
        // y starts eight above m_5736_ and is raised to two above the tallest heightmap column
        // under the platform, so the platform clears existing terrain.
        int y = level.m_5736_() + 8;
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                y = Math.max(y,
                        level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz) + 2);
            }
        }
        // Rejects the spot when the entity's rounded-up m_20206_ plus two more blocks would reach
        // m_151558_.
        if (y + Math.ceil(entity.m_20206_()) + 2 >= level.m_151558_()) {
            return null;
        }
        BlockPos feet = new BlockPos(x, y, z);
        // Only two opposite corners are tested against the border; because the border is
        // axis-aligned, the whole square lies inside it when both do.
        if (!level.m_6857_().m_61937_(feet.m_7918_(-half, 0, -half))
                || !level.m_6857_().m_61937_(feet.m_7918_(half, 0, half))) {
            return null;
        }
        // Lay a platform under the landing spot
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                // Blocks are set one below the feet level; they remain placed even if the
                // DimensionTravel.safe check below then returns null.
                level.m_7731_(feet.m_7918_(dx, -1, dz), Blocks.f_50080_.m_49966_(), 2);
            }
        }
        Vec3 point = Vec3.m_82539_(feet);
        return DimensionTravel.safe(level, entity, point) ? point : null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Work runs once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END || SEARCHES.isEmpty()) {
            return;
        }
        // One candidate chunk of one pending search is checked per tick
        var iterator = SEARCHES.entrySet().iterator();
        // The first entry is removed and, if unfinished, put back at the end, so concurrent
        // searches take turns; with players A and B queued, ticks check A's chunk 0, B's chunk 0,
        // A's chunk 1, and so on.
        Map.Entry<UUID, Search> entry = iterator.next();
        Search search = entry.getValue();
        iterator.remove();
        ServerPlayer player = search.player();
        // Since the entry was already removed, any of these conditions drops the search with no
        // message to the player.
        if (player.m_9232_() || !player.m_6084_() || player.m_284548_() != search.origin()
                || player.m_20182_().m_82557_(search.start()) > 1024.0) {
            return;
        }
        ChunkPos chunk = search.chunks().get(search.index());
        boolean core = search.target().m_46472_().equals(KaguyaDimensions.CORE);
        boolean ice = search.target().m_46472_().equals(KaguyaDimensions.ICE);
        Vec3 landing = core
                ? KaguyaCoreLanding.findLanding(search.target(), player, chunk)
                : ice
                ? KaguyaIceLanding.findLanding(search.target(), player, chunk)
                : findIslandLanding(search.target(), player, chunk);
        // The fallback is tried only on the final candidate, so every natural spot is checked
        // before blocks are placed.
        boolean last = search.index() + 1 >= search.chunks().size();
        if (landing == null && last) {
            landing = core
                    ? KaguyaCoreLanding.fallback(search.target(), player, chunk)
                    : ice
                    ? KaguyaIceLanding.fallback(search.target(), player, chunk)
                    : fallbackLanding(search.target(), player, chunk);
        }
        if (landing != null) {
            // The return point is saved before transfer and cleared again if transfer returns
            // null, so a blocked move leaves no stale return point.
            DimensionTravel.remember(player);
            Entity moved = DimensionTravel.transfer(player, search.target(), landing,
                    player.m_146908_(), player.m_146909_());
            if (moved == null) {
                DimensionTravel.forget(player);
                fail(player, "Dimension travel was blocked; you have not been moved.");
            } else {
                player.m_213846_(Component.m_237113_("Entered " + dimensionName(search.target())
                        + ". Use /galdetra dimension return to leave."));
            }
        } else if (last) {
            fail(player, "No safe landing can fit your current form inside the world border. You have not been moved.");
        } else {
            // A fresh record carries the next index, because records are immutable.
            SEARCHES.put(player.m_20148_(), new Search(player, search.origin(), search.start(), search.target(), search.chunks(), search.index() + 1));
        }
    }

    public static boolean returnToOrigin(ServerPlayer player) {
        // Calling return also cancels any pending search for this player.
        SEARCHES.remove(player.m_20148_());
        DimensionTravel.ReturnPoint point = DimensionTravel.remembered(player);
        if (point == null) {
            return fail(player, "No saved dimension return location is available.");
        }
        ServerLevel level = player.m_20194_().m_129880_(point.dimension());
        Vec3 landing = point.position();
        float yaw = point.yaw();
        float pitch = point.pitch();
        // If the saved level is not loaded, the target becomes the level from m_129783_ and the
        // position from m_220360_.
        if (level == null) {
            level = player.m_20194_().m_129783_();
            landing = Vec3.m_82539_(level.m_220360_());
        }
        // safeReturn may adjust the position or return null; on null the saved point is kept so
        // the player can retry.
        landing = DimensionTravel.safeReturn(level, player, landing);
        if (landing == null) {
            return fail(player, "Your return area is obstructed or unsafe. Clear it before trying again; your return location is preserved.");
        }
        if (DimensionTravel.transfer(player, level, landing, yaw, pitch) == null) {
            return fail(player, "Return travel was blocked; your saved location is preserved.");
        }
        // The saved point is cleared only after a successful transfer.
        DimensionTravel.forget(player);
        player.m_213846_(Component.m_237113_("Returned to your saved dimension location."));
        return true;
    }

    private static boolean fail(ServerPlayer player, String message) {
        player.m_213846_(Component.m_237113_(message));
        return false;
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Carries the saved return point from the old player entity to the new one that Forge's
        // Clone event provides.
        DimensionTravel.copyReturn(event.getOriginal(), event.getEntity());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        SEARCHES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // SEARCHES is static and can outlive a stopped server in the same JVM, so holding old
        // player objects is avoided here.
        SEARCHES.clear();
    }
}
