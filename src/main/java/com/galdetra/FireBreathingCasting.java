/*
 * Tracks at most one timed wind-up per caster, keyed by the caster's UUID, and runs that cast's
 * queued Runnables once RELEASE_TICKS have passed since it started. start records a cast, or adds
 * a volley action to a cast already pending, and broadcasts codes through TaijutsuNetwork. At END
 * phase, the level tick handler walks that level's casts and cancels any whose caster or target
 * fails the checks, broadcasting -1. Casts that pass and have charged long enough are removed and
 * fired. While actions run, the static releasing field holds the cast so target and releasing
 * still answer for it. Logout and server stop drop the stored state.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Timed fire-breathing wind-up; queued actions run once the cast has charged long enough. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class FireBreathingCasting {
    /**
     * A cast fires on the first tick call where now minus started reaches this value: started 100
     * fires at now 120, not at 119.
     */
    public static final int RELEASE_TICKS = 20;
    /**
     * The target is fixed when the cast starts and is null for non-Mob casters. The action list is
     * mutable so volley starts can append to it.
     */
    private record Cast(LivingEntity caster, ServerLevel level, LivingEntity target, long started,
                        List<Runnable> actions) {}
    /**
     * Static and shared by all levels. Because it is keyed by UUID, a second start for the same
     * caster never creates a second cast.
     */
    private static final Map<UUID, Cast> PENDING = new HashMap<>();
    /**
     * Non-null only while a cast's actions run inside tick(LivingEntity, long), after that cast
     * has already left PENDING.
     */
    private static Cast releasing;

    private FireBreathingCasting() {}

    /**
     * Broadcasts -1 only when an entry was actually removed, so clearing an idle caster sends
     * nothing.
     */
    static void clear(LivingEntity caster) {
        if (PENDING.remove(caster.m_20148_()) != null) {
            TaijutsuNetwork.broadcast(caster, -1);
        }
    }
    static boolean pending(LivingEntity caster) { return PENDING.containsKey(caster.m_20148_()); }
    static boolean releasing(LivingEntity caster) { return releasing != null && releasing.caster == caster; }
    /**
     * Falls back to the releasing cast so an action running at release time can still read the
     * stored target. Returns null when neither holds the caster.
     */
    static LivingEntity target(LivingEntity caster) {
        Cast cast = PENDING.get(caster.m_20148_());
        if (cast == null && releasing != null && releasing.caster == caster) {
            cast = releasing;
        }
        return cast == null ? null : cast.target;
    }

    /**
     * Returns silently off a ServerLevel, when m_6084_ is false, or for a Player whose demon mode
     * is active. If a cast is already pending, a volley appends its action and a non-volley call
     * is dropped.
     */
    static void start(LivingEntity caster, Runnable action, boolean volley) {
        if (!(caster.m_9236_() instanceof ServerLevel level) || !caster.m_6084_()
                || caster instanceof Player player && ChakraModeEvents.demonActive(player)) {
            return;
        }
        Cast existing = PENDING.get(caster.m_20148_());
        if (existing != null) {
            if (volley) {
                existing.actions.add(action);
            }
            return;
        }
        // Only Mob casters get a target from NpcJutsuCasting; the null target for others skips
        // every target check in tick.
        LivingEntity target = caster instanceof Mob mob ? NpcJutsuCasting.target(mob) : null;
        PENDING.put(caster.m_20148_(), new Cast(caster, level, target, level.m_46467_(),
                new ArrayList<>(List.of(action))));
        // Mob casters broadcast 101 before 112; other casters broadcast only 112.
        if (caster instanceof Mob) {
            TaijutsuNetwork.broadcast(caster, 101);
        }
        TaijutsuNetwork.broadcast(caster, 112);
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level) {
            tick(level, level.m_46467_());
        }
    }

    static void tick(ServerLevel level, long now) {
        // Iterates a copy because tick removes entries and actions may start or clear casts, which
        // would break iteration over the live HashMap view.
        for (Cast cast : List.copyOf(PENDING.values())) {
            // Each level advances only its own casts, using its own time value as now.
            if (cast.level == level) tick(cast.caster, now);
        }
    }

    static void tick(LivingEntity caster, long now) {
        Cast cast = PENDING.get(caster.m_20148_());
        if (cast == null) return;
        ServerLevel level = cast.level;
        // For boss mobs, the line-of-sight and current-target tests are skipped and
        // NpcJutsuCasting's continue and committed-target checks are required instead.
        boolean committedBoss = caster instanceof Mob mob && BossProgression.isBoss(mob.m_6095_());
        // The caster must pass every caster condition below. When a target exists, it must also
        // pass m_6084_, be in the same level, and satisfy either the boss path or the
        // sight-and-current-target path.
        boolean valid = caster.m_6084_() && !caster.m_213877_() && caster.m_9236_() == level
                && !caster.m_20069_() && !caster.m_5833_() && (cast.target == null
                || cast.target.m_6084_() && cast.target.m_9236_() == level && (committedBoss
                || caster.m_142582_(cast.target) && (!(caster instanceof Mob mob) || mob.m_5448_() == cast.target)))
                && (!committedBoss || NpcJutsuCasting.canContinueCast((Mob) caster)
                && NpcJutsuCasting.committedTargetValid((Mob) caster, cast.target));
        // A failed check cancels the cast and its queued actions and tells clients with -1.
        if (!valid) {
            PENDING.remove(caster.m_20148_());
            TaijutsuNetwork.broadcast(caster, -1);
            return;
        }
        // Bosses re-aim at the stored target on every valid tick of the wind-up.
        if (caster instanceof Mob mob && BossProgression.isBoss(mob.m_6095_())) {
            NpcJutsuCasting.aimAt(mob, cast.target);
        }
        if (now - cast.started < RELEASE_TICKS) return;
        // The entry is removed before the actions run, so a start called from inside an action
        // begins a fresh cast instead of appending to this one.
        PENDING.remove(caster.m_20148_());
        releasing = cast;
        try {
            for (Runnable action : cast.actions) action.run();
        } finally {
            releasing = null;
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // A player who begins tracking a casting player is sent 112 with the ticks already
        // elapsed, for example 7 when started is 100 and the level reads 107. Mob casts are not
        // resent here.
        if (!(event.getEntity() instanceof ServerPlayer observer)) return;
        Cast cast = PENDING.get(event.getTarget().m_20148_());
        if (cast != null && cast.caster instanceof ServerPlayer) {
            TaijutsuNetwork.send(observer, cast.caster, 112, (int) (cast.level.m_46467_() - cast.started));
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the pending cast without broadcasting -1.
        PENDING.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // The state is static, so it would otherwise carry over into the next server run.
        PENDING.clear();
        releasing = null;
    }
}
