/*
 * Runs server-side echo and recurrence marks, plus blue-source self rewind and foresight, from
 * per-caster state held in static maps keyed by the caster's UUID. tickAbilities drives everything
 * for one player each time it runs: it resolves marked targets, fires due effects and turns rising
 * ability toggles into activations. A recurrence mark starts with zero damage, onDamage fills in
 * the first hit and its due tick, and a later tick replays that hit as a RepeatedDamage source.
 * Leave, death, login, logout, dimension-change and clone events drop every entry the entity owns
 * or is targeted by, and server stop empties all the maps.
 */
package com.galdetra;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side Rin effects. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class RinMangekyoEvents {
    /**
     * Default source; recurrence exists only under this source, echo under either this or BLUE.
     */
    private static final ResourceLocation POWER = new ResourceLocation("galdetra", "rin_mangekyo_sharingan");
    static final ResourceLocation BLUE = new ResourceLocation("galdetra", "blue_rinnegan");
    /**
     * Entity tag added to the player while the oldest history sample lies inside the rewind
     * window, and removed otherwise.
     */
    private static final String READY = "galdetra_blue_rewind_ready";

    /**
     * One history sample: the game tick it was taken and the player's position then.
     */
    private record Position(long tick, Vec3 position) {}
    /**
     * Per-player blue state, bound to the level it was created in; a later level mismatch discards
     * it.
     */
    private static final class BlueState {
        final ServerLevel level;
        final ArrayDeque<Position> history = new ArrayDeque<>();
        /**
         * Toggle states seen on the previous tick, used so each ability fires only on an off-to-on
         * change.
         */
        boolean echoDown, rewindDown, foresightDown;
        /**
         * Game tick before which foresight stays active; the default 0 means inactive.
         */
        long foresightUntil;

        BlueState(ServerLevel level) { this.level = level; }
    }
    private static final Map<UUID, BlueState> BLUE_STATES = new HashMap<>();
    /**
     * Pending echo for one target; the four-argument constructor fills in POWER as the source.
     */
    private record Echo(UUID target, ServerLevel level, Vec3 position, long due, ResourceLocation source) {
        Echo(UUID target, ServerLevel level, Vec3 position, long due) {
            this(target, level, position, due, POWER);
        }
    }
    /**
     * damage 0 means the mark is armed but no hit has been captured yet, and due is then unused.
     */
    private record Recurrence(UUID target, ServerLevel level, float damage, long due) {}

    private static final String PREFIX = "galdetra:rin_";
    /**
     * 60 ticks, which is the 3 seconds the messages promise at 20 ticks per second; also sets the
     * rewind history length.
     */
    private static final int DELAY = 60;
    /**
     * 20 health points, the "10 hearts" cap from the recurrence message.
     */
    private static final float DAMAGE_CAP = 20f;
    /**
     * One echo per caster, so a new activation replaces the previous mark.
     */
    private static final Map<UUID, Echo> ECHOES = new HashMap<>();
    private static final Map<UUID, Recurrence> RECURRENCES = new HashMap<>();

    private RinMangekyoEvents() {}

    private static boolean available(ServerPlayer player) {
        return available(player, POWER);
    }

    /**
     * Besides the player-state checks, the power must be active and its toggle enabled, read under
     * "blue_rinnegan" for BLUE and "mangekyo_sharingan" for any other source.
     */
    private static boolean available(ServerPlayer player, ResourceLocation source) {
        return player.m_6084_() && !player.m_5833_() && !player.m_213877_()
                && SharinganPowerProvider.activePowers(player).contains(source)
                && SharinganEvents.isAbilityEnabled(player, source,
                source.equals(BLUE) ? "blue_rinnegan" : "mangekyo_sharingan");
    }

    private static int echoColor(ResourceLocation source) {
        return source.equals(BLUE) ? 0x268BFF : 0xA878CD;
    }

    static void tickAbilities(ServerPlayer player) {
        try (FullCounter.Scope fullCounterSource = FullCounter.source(player)) {
        // With neither source available, all of this player's state is dropped and nothing else
        // runs.
        if (!available(player) && !available(player, BLUE)) { clear(player); return; }
        tickBlue(player);
        // Recurrence exists only under POWER, so a player holding only BLUE loses any pending
        // recurrence.
        if (!available(player)) RECURRENCES.remove(player.m_20148_());
        UUID owner = player.m_20148_();
        long now = player.m_284548_().m_46467_();
        Echo echo = ECHOES.get(owner);
        // An echo whose own source is no longer available is dropped without moving the target.
        if (echo != null && !available(player, echo.source)) {
            ECHOES.remove(owner);
            echo = null;
        }
        if (echo != null) {
            // Visuals refresh only when the game tick is a multiple of 10, so every half second.
            LivingEntity target = resolve(player, echo.level, echo.target); if (target != null && now % 10 == 0) JutsuVisuals.refresh(player, JutsuVisuals.Shape.MANGEKYO_ECHO, echo.position.m_82520_(0, 0.9, 0), echo.position.m_82520_(0, 0.9, 0), echoColor(echo.source), 1, 12, player.m_19879_());
            // Absorption or green-cube separation cancels the echo outright; otherwise a vanished
            // target or a due tick ends it, and only a resolved target is moved.
            if (target != null && (MangekyoAfflictions.isAbsorbing(target) || GreenPerfectCube.separates(player, target))) ECHOES.remove(owner);
            else if (target == null || now >= echo.due) { ECHOES.remove(owner); if (target != null) returnToPosition(target, echo.level, echo.position, echoColor(echo.source)); }
        }
        Recurrence recurrence = RECURRENCES.get(owner);
        if (recurrence != null) {
            LivingEntity target = resolve(player, recurrence.level, recurrence.target); if (target != null && now % 10 == 0) JutsuVisuals.refresh(player, JutsuVisuals.Shape.MANGEKYO_RECURRENCE, target.m_20191_().m_82399_(), target.m_20191_().m_82399_(), 0xD05586, 1, 12, target.m_19879_());
            if (target != null && MangekyoAfflictions.isAbsorbing(target)) RECURRENCES.remove(owner);
            else if (target == null || (recurrence.damage > 0 && now >= recurrence.due)) {
                RECURRENCES.remove(owner);
                // The mark is removed before the hit is applied, and onDamage overrides the amount
                // back to the stored value, so the replay cannot arm itself again.
                if (target != null && target.m_6469_(new RepeatedDamage(player, recurrence.damage), recurrence.damage))
                    JutsuVisuals.send(player, JutsuVisuals.Shape.MANGEKYO_RECURRENCE, target.m_20191_().m_82399_(), target.m_20191_().m_82399_(), 0xD05586, 1.15, 16);
            }
        }
        // Both keys are edge-triggered, so holding a toggle on activates once.
        if (pressed(player, "echo")) activateEcho(player); if (pressed(player, "recurrence")) activateRecurrence(player);
        } // try (source)
    }

    /**
     * Stores the current toggle in persistent data and reports only a rising edge: previous false
     * and enabled true gives true, and the next tick, with previous now true, gives false.
     */
    private static boolean pressed(ServerPlayer player, String ability) {
        boolean enabled = SharinganEvents.isAbilityEnabled(player, POWER, ability);
        boolean previous = player.getPersistentData().m_128471_(PREFIX + ability);
        player.getPersistentData().m_128379_(PREFIX + ability, enabled);
        return enabled && !previous;
    }

    /** Marks a target that returns to its marked position after 3 seconds. */
    static void activateEcho(ServerPlayer player) {
        activateEcho(player, POWER);
    }

    /**
     * The target must be looked at within 24 blocks; its current position is recorded and the
     * return is due 60 ticks later, and only BLUE activations count toward mastery.
     */
    static void activateEcho(ServerPlayer player, ResourceLocation source) {
        if (!available(player, source)) return; LivingEntity target = IzunaMangekyoEvents.lookedAtTarget(player, 24);
        if (target == null) { JutsuAim.miss(player, JutsuAim.point(player, 24), 0xAA80DE); return; }
        if (MangekyoAfflictions.isAbsorbing(target)) return;
        ECHOES.put(player.m_20148_(), new Echo(target.m_20148_(), player.m_284548_(), target.m_20182_(), player.m_284548_().m_46467_() + DELAY, source));
        Vec3 at = target.m_20182_().m_82520_(0, 0.9, 0);
        JutsuVisuals.send(player, JutsuVisuals.Shape.MANGEKYO_ECHO, at, at, echoColor(source), 1, 18);
        if (source.equals(BLUE)) JutsuMastery.performed(player, BLUE, "echo");
        tell(player, "Echo: target will return to this position in 3 seconds.");
    }

    /** Marks a target whose next damage repeats after 3 seconds, capped at 10 hearts. */
    static void activateRecurrence(ServerPlayer player) {
        // Arms a mark with zero damage; the hit to repeat is captured later by onDamage.
        if (!available(player)) return; LivingEntity target = IzunaMangekyoEvents.lookedAtTarget(player, 24);
        if (target == null) { JutsuAim.miss(player, JutsuAim.point(player, 24), 0xAA80DE); return; }
        if (MangekyoAfflictions.isAbsorbing(target)) return;
        RECURRENCES.put(player.m_20148_(), new Recurrence(target.m_20148_(), player.m_284548_(), 0, 0));
        Vec3 at = target.m_20191_().m_82399_();
        JutsuVisuals.send(player, JutsuVisuals.Shape.MANGEKYO_RECURRENCE, at, at, 0xD05586, 1, 18);
        tell(player, "Recurrence: the target's next damage will repeat after 3 seconds (maximum 10 hearts).");
    }

    /** LOWEST so other handlers have already adjusted the first hit. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        // The replayed hit gets its stored capped amount after other handlers have run, and
        // returning here keeps it from filling any other armed mark.
        if (event.getSource() instanceof RepeatedDamage repeated) {
            event.setAmount(repeated.amount); return; // never mark another stored delayed hit
        }
        float amount = event.getAmount();
        // Non-finite, zero and negative amounts never arm a mark.
        if (!Float.isFinite(amount) || amount <= 0) return;
        LivingEntity target = event.getEntity();
        if (MangekyoAfflictions.isAbsorbing(target)) return;
        // Every caster's armed mark on this entity in this level takes the same first hit; a hit
        // of 30 stores 20 and falls due 60 ticks on, and later hits are ignored because damage is
        // no longer 0.
        for (Map.Entry<UUID, Recurrence> entry : RECURRENCES.entrySet()) {
            Recurrence mark = entry.getValue();
            if (mark.damage != 0 || mark.level != target.m_9236_() || !mark.target.equals(target.m_20148_())) continue;
            entry.setValue(new Recurrence(mark.target, mark.level, Math.min(DAMAGE_CAP, amount), mark.level.m_46467_() + DELAY));
        }
    }

    /**
     * Returns null when the owner has left the mark's level, the UUID no longer resolves in that
     * level, the entity is the owner itself, or it fails the state checks.
     */
    private static LivingEntity resolve(ServerPlayer owner, ServerLevel level, UUID id) {
        if (owner.m_284548_() != level) return null; var entity = level.m_8791_(id);
        return entity instanceof LivingEntity living && living != owner && living.m_6084_() && !living.m_213877_()
                && !living.m_5833_() && living.m_9236_() == level ? living : null;
    }

    private static void returnToPosition(LivingEntity target, ServerLevel level, Vec3 position) {
        returnToPosition(target, level, position, 0xA878CD);
    }

    /**
     * Returns false without moving when FullCounter captures the impact (its callback repeats this
     * move) or the destination fails the space checks; true only after a move.
     */
    static boolean returnToPosition(LivingEntity target, ServerLevel level, Vec3 position, int color) {
        if (FullCounter.captureImpact(FullCounter.attackSource(), target,
                (owner, victim, scale) -> returnToPosition(victim, level, position, color))) return false;
        // Shifts the target's current box by the offset from where it stands to the destination,
        // giving the space it would occupy there.
        AABB body = target.m_20191_().m_82383_(position.m_82546_(target.m_20182_()));
        WorldBorder border = level.m_6857_();
        // Only move into loaded, in-bounds space that is free of collisions.
        if (body.f_82289_ < level.m_141937_() || body.f_82292_ >= level.m_151558_()
                || body.f_82288_ < border.m_61955_() || body.f_82291_ > border.m_61957_()
                || body.f_82290_ < border.m_61956_() || body.f_82293_ > border.m_61958_()
                || !level.m_46832_(BlockPos.m_274561_(body.f_82288_, body.f_82289_, body.f_82290_),
                        BlockPos.m_274561_(body.f_82291_, body.f_82292_, body.f_82293_))
                || !level.m_45756_(target, body)) return false;
        Vec3 origin = target.m_20182_();
        target.m_8127_();
        // Players move through the player-specific call that keeps their current rotation; other
        // entities use the plain position call.
        if (target instanceof ServerPlayer player) player.m_8999_(level, position.f_82479_, position.f_82480_, position.f_82481_, player.m_146908_(), player.m_146909_());
        else target.m_6021_(position.f_82479_, position.f_82480_, position.f_82481_);
        if (target instanceof Mob mob) mob.m_21573_().m_26573_();
        JutsuVisuals.send(target, JutsuVisuals.Shape.MANGEKYO_BLINK, origin.m_82520_(0, 0.9, 0), position.m_82520_(0, 0.9, 0), color, 1, 12);
        return true;
    }

    /**
     * Samples the position once per tick and trims to DELAY + 1 entries, so with unbroken ticking
     * the oldest sample is exactly 60 ticks old.
     */
    private static void tickBlue(ServerPlayer player) {
        if (!available(player, BLUE)) { clearBlue(player); return; }
        BlueState state = BLUE_STATES.computeIfAbsent(player.m_20148_(), id -> new BlueState(player.m_284548_()));
        if (state.level != player.m_284548_()) { clearBlue(player); return; }
        long now = player.m_284548_().m_46467_();
        // The tick check keeps a second call in the same tick from adding a duplicate sample.
        if (state.history.isEmpty() || state.history.peekLast().tick != now) {
            state.history.addLast(new Position(now, player.m_20182_()));
            while (state.history.size() > DELAY + 1) state.history.removeFirst();
        }
        // Ready when the oldest sample is between 60 and 80 ticks old: now 1000 with oldest 940 is
        // ready, oldest 990 is too young, and oldest 910, possible after a gap in ticking, is too
        // stale.
        boolean ready = state.history.peekFirst().tick <= now - DELAY && now - state.history.peekFirst().tick <= DELAY + 20;
        if (ready) player.m_20049_(READY); else player.m_20137_(READY);
        boolean echo = SharinganEvents.isAbilityEnabled(player, BLUE, "echo");
        boolean rewind = SharinganEvents.isAbilityEnabled(player, BLUE, "self_rewind");
        boolean foresight = SharinganEvents.isAbilityEnabled(player, BLUE, "foresight");
        // These toggles use their own edge tracking in BlueState rather than the persistent-data
        // keys used by pressed.
        if (echo && !state.echoDown) activateEcho(player, BLUE);
        if (rewind && !state.rewindDown) activateSelfRewind(player);
        if (foresight && !state.foresightDown) activateForesight(player);
        state.echoDown = echo; state.rewindDown = rewind; state.foresightDown = foresight;
        // Every 5 ticks during foresight: a looked-at enemy within 24 blocks is highlighted, then
        // up to 7 visible projectiles within 20 blocks that the player does not own.
        if (now < state.foresightUntil && now % 5 == 0) {
            LivingEntity target = IzunaMangekyoEvents.lookedAtTarget(player, 24);
            if (target != null && FugakuMangekyoEvents.enemy(player, target)) JutsuVisuals.foresight(player, target, false);
            int count = 0;
            for (Projectile shot : player.m_284548_().m_6443_(Projectile.class, player.m_20191_().m_82400_(20),
                entity -> entity.m_19749_() != player && entity.m_6084_() && player.m_142582_(entity))) {
                // A non-positive dot product between the shot's velocity and the vector from the
                // shot to player.m_146892_() means it is not approaching, so it is skipped.
                if (shot.m_20184_().m_82526_(player.m_146892_().m_82546_(shot.m_20182_())) <= 0) continue;
                JutsuVisuals.foresight(player, shot, true);
                if (++count >= 7) break;
            }
        }
    }

    /**
     * Uses the same 60-to-80-tick window as the ready tag and moves the player to the oldest
     * sample.
     */
    static boolean activateSelfRewind(ServerPlayer player) {
        BlueState state = BLUE_STATES.get(player.m_20148_());
        long now = player.m_284548_().m_46467_();
        if (!available(player, BLUE) || state == null || state.level != player.m_284548_() || state.history.isEmpty()
                || state.history.peekFirst().tick > now - DELAY || now - state.history.peekFirst().tick > DELAY + 20) return false;
        Vec3 saved = state.history.peekFirst().position;
        if (!returnToPosition(player, state.level, saved, 0x268BFF)) return false;
        // On success velocity is zeroed and f_19789_ reset; clearing the history means another 60
        // ticks must pass before the next rewind.
        player.m_20256_(Vec3.f_82478_); player.f_19789_ = 0;
        state.history.clear(); player.m_20137_(READY);
        JutsuMastery.performed(player, BLUE, "self_rewind");
        return true;
    }

    static boolean activateForesight(ServerPlayer player) {
        if (!available(player, BLUE)) return false;
        BlueState state = BLUE_STATES.computeIfAbsent(player.m_20148_(), id -> new BlueState(player.m_284548_()));
        // Sets foresight to end 120 ticks from now; using it again while active restarts the count
        // rather than adding to it.
        state.foresightUntil = player.m_284548_().m_46467_() + 120;
        JutsuMastery.performed(player, BLUE, "foresight");
        return true;
    }

    public static boolean foresightActive(ServerPlayer player) {
        BlueState state = BLUE_STATES.get(player.m_20148_());
        // False for a missing state, a state from another level, or an expired end tick.
        return available(player, BLUE) && state != null && state.level == player.m_284548_()
                && player.m_284548_().m_46467_() < state.foresightUntil;
    }

    /**
     * Removes only echoes from the BLUE source, so a POWER echo survives losing BLUE.
     */
    private static void clearBlue(Player player) {
        BLUE_STATES.remove(player.m_20148_()); player.m_20137_(READY);
        Echo echo = ECHOES.get(player.m_20148_());
        if (echo != null && echo.source.equals(BLUE)) ECHOES.remove(player.m_20148_());
    }

    /**
     * Damage source for replayed hits; the amount is capped again here, so the value onDamage
     * applies never exceeds 20.
     */
    private static final class RepeatedDamage extends DamageSource {
        private final float amount;

        private RepeatedDamage(ServerPlayer caster, float amount) {
            super(caster.m_269291_().m_269104_(caster, caster).m_269150_(), caster, caster);
            this.amount = Math.min(DAMAGE_CAP, amount);
        }

        /**
         * Reports membership in five extra DamageTypeTags constants on top of whatever the base
         * damage type carries.
         */
        @Override public boolean m_269533_(TagKey<DamageType> tag) {
            return tag == DamageTypeTags.f_268490_ || tag == DamageTypeTags.f_268437_
                    || tag == DamageTypeTags.f_268630_ || tag == DamageTypeTags.f_268413_
                    || tag == DamageTypeTags.f_273918_ || super.m_269533_(tag);
        }
    }

    private static void tell(ServerPlayer player, String message) { player.m_5661_(Component.m_237113_(message), true); }

    /**
     * Dropping the persistent edge keys means the next enable after a reset counts as a fresh
     * press.
     */
    private static void clear(Player player) {
        clearBlue(player);
        ECHOES.remove(player.m_20148_()); RECURRENCES.remove(player.m_20148_());
        player.getPersistentData().m_128473_(PREFIX + "echo"); player.getPersistentData().m_128473_(PREFIX + "recurrence");
    }

    /**
     * Removes marks other casters placed on the target while keeping marks the target owns itself;
     * returns whether anything was removed.
     */
    static boolean clearEffectsOn(LivingEntity target) {
        UUID id = target.m_20148_(); boolean changed = ECHOES.entrySet().removeIf(entry ->
            !entry.getKey().equals(id) && entry.getValue().target.equals(id));
        changed |= RECURRENCES.entrySet().removeIf(entry ->
            !entry.getKey().equals(id) && entry.getValue().target.equals(id));
        return changed;
    }

    /**
     * Drops entries where the entity is either caster or target; players also lose their blue
     * state and edge keys.
     */
    private static void invalidate(Entity entity) {
        if (entity.m_9236_().f_46443_) return; UUID id = entity.m_20148_();
        ECHOES.entrySet().removeIf(e -> e.getKey().equals(id) || e.getValue().target.equals(id));
        RECURRENCES.entrySet().removeIf(e -> e.getKey().equals(id) || e.getValue().target.equals(id));
        if (entity instanceof Player player) clear(player);
    }

    @SubscribeEvent public static void onLeave(EntityLeaveLevelEvent event) { invalidate(event.getEntity()); }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) { invalidate(event.getEntity()); }
    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { invalidate(event.getEntity()); }
    @SubscribeEvent public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) { invalidate(event.getEntity()); }
    @SubscribeEvent public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) { invalidate(event.getEntity()); }
    /**
     * Both the old and the new player instance are cleared, so no state carries across the copy.
     */
    @SubscribeEvent public static void onClone(PlayerEvent.Clone event) {
        invalidate(event.getOriginal()); invalidate(event.getEntity());
    }
    /**
     * The maps are static, so they are emptied when the server stops.
     */
    @SubscribeEvent public static void onStopped(ServerStoppedEvent event) {
        ECHOES.clear(); RECURRENCES.clear(); BLUE_STATES.clear();
    }

}
