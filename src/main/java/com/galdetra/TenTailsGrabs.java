/*
 * Tracks the tendrils a TenTailsFirstFormEntity launches to grab players and the speed penalty on
 * those players. Per level, ROOTS lists each boss's live tendril ids and CAPTURES maps each
 * grabbed player to the one tendril holding them. launch checks each target with canGrab, spawns
 * tendrils and records them in both maps; released undoes both entries, and the event handlers
 * release tendrils and drop the slowdown whenever a boss, tendril or player leaves, dies, logs in
 * or out, or changes dimension.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class TenTailsGrabs {

    /**
     * Fixed id of the slowdown modifier, so attach and removeRestriction address the same modifier
     * and it is never added twice.
     */
    private static final UUID SLOW_ID = UUID.fromString("371d6c45-28ba-4bae-b692-563bd524f9cc");
    private static final String IMMUNITY = "galdetra:ten_tails_grab_immunity";
    /**
     * Keyed weakly by level, so a level's entries go away once the level itself is no longer
     * referenced. Maps a boss UUID to the UUIDs of its tendrils.
     */
    private static final Map<ServerLevel, Map<UUID, Set<UUID>>> ROOTS = new WeakHashMap<>();
    /**
     * Maps a grabbed player's UUID to the UUID of the tendril holding them; a player can have only
     * one entry.
     */
    private static final Map<ServerLevel, Map<UUID, UUID>> CAPTURES = new WeakHashMap<>();

    private TenTailsGrabs() {
    }

    private static Map<UUID, Set<UUID>> roots(ServerLevel level) {
        return ROOTS.computeIfAbsent(level, ignored -> new HashMap<>());
    }

    private static Map<UUID, UUID> captures(ServerLevel level) {
        return CAPTURES.computeIfAbsent(level, ignored -> new HashMap<>());
    }

    public static boolean hasGrabs(TenTailsFirstFormEntity boss) {
        return activeCount(boss) != 0;
    }

    /**
     * Prunes ids that no longer resolve to a TenTailsTendrilEntity or whose m_213877_ is true, and
     * drops an emptied set, so the count reflects only live tendrils.
     */
    public static int activeCount(TenTailsFirstFormEntity boss) {
        if (!(boss.m_9236_() instanceof ServerLevel level)) return 0;
        Set<UUID> ids = roots(level).get(boss.m_20148_());
        if (ids == null) return 0;
        ids.removeIf(id -> !(level.m_8791_(id) instanceof TenTailsTendrilEntity tendril) || tendril.m_213877_());
        if (ids.isEmpty()) roots(level).remove(boss.m_20148_());
        return ids.size();
    }

    /**
     * Rejects a player who is already captured, whose box overlaps the boss's box, or whose stored
     * IMMUNITY value is still above the level's m_46467_; e.g. released at 1000, the stored 1160
     * blocks grabs until that value is reached.
     */
    public static boolean canGrab(TenTailsFirstFormEntity boss, ServerPlayer player) {
        if (!(boss.m_9236_() instanceof ServerLevel level) || player.m_9236_() != level || !boss.isThirdForm()
                || !boss.m_6084_() || boss.isIncapacitated() || boss.isTransforming() || !player.m_6084_()
                || player.m_5833_() || player.m_7500_() || !boss.m_6779_(player)
                || captures(level).containsKey(player.m_20148_())
                || boss.m_20191_().m_82381_(player.m_20191_())
                || player.getPersistentData().m_128454_(IMMUNITY) > level.m_46467_()) return false;
        // Aims at the player's position raised by half of m_20206_; a grab needs at least one of
        // the two tendril origins within 28 of it (784 compared with m_82557_) and with a clear
        // line.
        Vec3 target = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.5, 0.0);
        for (int side = 0; side < 2; side++) {
            Vec3 origin = boss.getTendrilOrigin(side);
            if (origin.m_82557_(target) <= 28.0 * 28.0 && clearLine(level, boss, origin, target)) {
                return true;
            }
        }
        return false;
    }

    public static int launch(TenTailsFirstFormEntity boss, List<ServerPlayer> targets) {
        if (!(boss.m_9236_() instanceof ServerLevel level) || boss.isTransforming()) return 0;
        // Counts eligible players within 96 of the boss, which decides the cap: 2 tendrils with
        // two or more players, otherwise 1.
        long participants = level.m_6907_().stream().filter(player -> player.m_6084_() && !player.m_5833_()
                && !player.m_7500_() && boss.m_6779_(player)
                && player.m_20280_(boss) < 96.0 * 96.0).count();
        int cap = participants > 1L ? 2 : 1;
        int launched = 0;
        for (ServerPlayer player : targets) {
            // activeCount is re-read each pass so tendrils already out from earlier calls count
            // against the cap.
            if (activeCount(boss) >= cap) break;
            if (!canGrab(boss, player)) continue;
            Vec3 aim = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.5, 0.0);
            // First tendril uses side 0, the second side 1; if the chosen side is out of range or
            // blocked the other is used, which canGrab has just shown can reach.
            int side = activeCount(boss) % 2;
            if (boss.getTendrilOrigin(side).m_82557_(aim) > 28.0 * 28.0
                    || !clearLine(level, boss, boss.getTendrilOrigin(side), aim)) side = 1 - side;
            TenTailsTendrilEntity root = (TenTailsTendrilEntity) ((EntityType<?>) GaldeTra.TEN_TAILS_TENDRIL.get())
                    .m_20615_(level);
            if (root == null) continue;
            root.configure(boss, player, side, aim);
            // A tendril the level refuses is discarded so it is never recorded in either map.
            if (!level.m_7967_(root)) {
                root.m_146870_();
                continue;
            }
            roots(level).computeIfAbsent(boss.m_20148_(), ignored -> new HashSet<>()).add(root.m_20148_());
            captures(level).put(player.m_20148_(), root.m_20148_());
            ++launched;
        }
        return launched;
    }

    public static boolean isGrabbed(Player player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        UUID root = captures(level).get(player.m_20148_());
        return root != null && level.m_8791_(root) instanceof TenTailsTendrilEntity tendril
                && tendril.isAttached() && !tendril.m_213877_();
    }

    /**
     * Adds a MULTIPLY_TOTAL modifier of -0.80, scaling speed to 0.2 of its value (0.1 becomes
     * 0.02); skipped when the modifier is already present.
     */
    static void attach(ServerPlayer player) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null && speed.m_22111_(SLOW_ID) == null) speed.m_22118_(new AttributeModifier(
                SLOW_ID, "Ten-Tails tendril", -0.80, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private static void removeRestriction(Player player) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22120_(SLOW_ID);
    }

    /**
     * Removes the tendril from its owner's set, then clears the capture only if it still points to
     * this tendril, so a stale tendril cannot free a player held by a newer one.
     */
    static void released(TenTailsTendrilEntity tendril, boolean attached) {
        if (!(tendril.m_9236_() instanceof ServerLevel level)) return;
        Set<UUID> ids = roots(level).get(tendril.m_21805_());
        if (ids != null) {
            ids.remove(tendril.m_20148_());
            if (ids.isEmpty()) roots(level).remove(tendril.m_21805_());
        }
        UUID target = tendril.getTargetUUID();
        if (target != null && tendril.m_20148_().equals(captures(level).get(target))) {
            captures(level).remove(target);
            // Falls back to a lookup through m_7654_().m_6846_() when the player is not found in
            // this level.
            ServerPlayer player = level.m_8791_(target) instanceof ServerPlayer serverPlayer
                    ? serverPlayer : level.m_7654_().m_6846_().m_11259_(target);
            if (player != null) {
                removeRestriction(player);
                // Only a tendril that was attached grants 160 of immunity, checked later by
                // canGrab.
                if (attached) player.getPersistentData().m_128356_(IMMUNITY, level.m_46467_() + 160L);
            }
        }
    }

    public static void clear(TenTailsFirstFormEntity boss) {
        if (!(boss.m_9236_() instanceof ServerLevel level)) return;
        Set<UUID> ids = roots(level).get(boss.m_20148_());
        if (ids == null) return;
        // Iterates over a copy so that changes to the set while releasing cannot disturb the loop.
        for (UUID id : List.copyOf(ids)) {
            if (level.m_8791_(id) instanceof TenTailsTendrilEntity tendril) tendril.release(false);
        }
        roots(level).remove(boss.m_20148_());
    }

    // Only ray-casts when both ends are within a small, fully loaded chunk area.
    static boolean clearLine(ServerLevel level, Entity context, Vec3 from, Vec3 to) {
        // Shifting by 4 turns block coordinates into chunk coordinates; e.g. x = 10 gives 0 and x
        // = 50 gives 3, a gap of 3 that fails the check below.
        int fromX = BlockPos.m_274446_(from).m_123341_() >> 4;
        int fromZ = BlockPos.m_274446_(from).m_123343_() >> 4;
        int toX = BlockPos.m_274446_(to).m_123341_() >> 4;
        int toZ = BlockPos.m_274446_(to).m_123343_() >> 4;
        // The long cast keeps the subtraction from overflowing; limiting the gap to 2 means at
        // most 3 by 3 chunks are checked.
        if (Math.abs((long) fromX - toX) > 2 || Math.abs((long) fromZ - toZ) > 2) return false;
        for (int x = Math.min(fromX, toX); x <= Math.max(fromX, toX); ++x) {
            for (int z = Math.min(fromZ, toZ); z <= Math.max(fromZ, toZ); ++z) {
                if (!level.m_46805_(new BlockPos(x << 4, context.m_146904_(), z << 4))) return false;
            }
        }
        // Clips against block collision shapes and ignores fluids; the line is clear only when
        // nothing is hit.
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, context)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Releases any tendril holding the player and always drops the capture and the slowdown, even
     * when the tendril no longer resolves.
     */
    private static void releasePlayer(Player player) {
        if (player.m_9236_() instanceof ServerLevel level) {
            UUID root = captures(level).get(player.m_20148_());
            if (root != null && level.m_8791_(root) instanceof TenTailsTendrilEntity tendril) tendril.release(false);
            captures(level).remove(player.m_20148_());
        }
        removeRestriction(player);
    }

    @SubscribeEvent
    public static void removed(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (event.getEntity() instanceof TenTailsFirstFormEntity boss) clear(boss);
        else if (event.getEntity() instanceof TenTailsTendrilEntity tendril) {
            // A segment unloaded with its chunk also releases its root, so the grab does not stay
            // half-loaded.
            if (tendril.isSegment() && tendril.m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK) {
                TenTailsTendrilEntity root = tendril.getRoot();
                if (root != null) root.release(false);
            }
            tendril.release(false);
        } else if (event.getEntity() instanceof Player player) releasePlayer(player);
    }

    @SubscribeEvent
    public static void died(LivingDeathEvent event) {
        if (event.getEntity() instanceof Player player) releasePlayer(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        releasePlayer(event.getEntity());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        releasePlayer(event.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        releasePlayer(event.getEntity());
    }

    @SubscribeEvent
    public static void cloned(PlayerEvent.Clone event) {
        // Only the modifier is removed on clone; the capture entry is left to the other handlers.
        removeRestriction(event.getEntity());
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick on the server side and strips a slowdown left on any player who is
        // not currently grabbed.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return;
        if (!isGrabbed(event.player)) removeRestriction(event.player);
    }
}
