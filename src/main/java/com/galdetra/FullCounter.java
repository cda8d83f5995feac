/*
 * Full Counter and Karma abilities that let a guarding player capture an incoming attack and fire
 * it back later at doubled power. A player arms a guard window with absorb; attacks that arrive
 * through capture, intercept or captureImpact during that window are stored as a ReturnShot on the
 * player's State, and release or releaseKarma fires it. Jutsu code wraps its hits in a source
 * Scope so absorbDamage and captureImpact know the caster and cast token. Returned projectiles
 * carry a multiplier tag that the damage handler applies while the tickingProjectile field names
 * the projectile being ticked. The tick handler drives absorb and release from ability toggles and
 * drops states that are expired or no longer valid.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.StreamSupport;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class FullCounter {
    /**
     * Power id checked, together with ABSORB, by MangekyoEyes.allowed and SharinganEvents to
     * decide whether a player may use Full Counter.
     */
    public static final ResourceLocation POWER = new ResourceLocation("galdetra", "geo_mangekyo_sharingan");
    public static final String ABSORB = "full_counter_absorb";
    public static final String RETURN = "full_counter_return";
    public static final int PURPLE = 0xB45CFF;
    /**
     * Persistent-data key holding a returned projectile's damage multiplier; absent or zero means
     * the projectile was never returned.
     */
    private static final String MULTIPLIER = "galdetra:full_counter_multiplier";
    /**
     * Full Counter states keyed by player UUID; Karma states live in KARMA_STATES, so one player
     * can hold one of each.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static final Map<UUID, State> KARMA_STATES = new HashMap<>();
    /**
     * Fires a stored attack from the given point along a unit direction; returning false leaves
     * the attack stored so the caller can retry.
     */
    @FunctionalInterface interface ReturnShot { boolean fire(ServerPlayer caster, Vec3 from, Vec3 direction); }
    /**
     * Per-player capture state: guardUntil closes the absorb window, ready is the absorb cooldown,
     * expires ends a stored shot, and impactTick is the one tick in which further impacts may join
     * the capture.
     */
    private static final class State {
        final ServerPlayer player; final ServerLevel level; final boolean karma; long guardUntil, ready, expires; ReturnShot shot; Entity attacker; boolean absorbPressed, returnPressed;
        long impactTick = -1L;
        final List<Impact> impacts = new ArrayList<>();
        /**
         * Weak keys, so cast tokens no longer referenced elsewhere drop out; values are the tick
         * until which a repeat of that cast is swallowed.
         */
        final Map<Object, Long> absorbedCasts = new WeakHashMap<>();
        State(ServerPlayer p) { this(p, false); }
        State(ServerPlayer p, boolean karma) { player = p; level = p.m_284548_(); this.karma = karma; }
    }
    /**
     * Returns a snapshot, so the maps can be changed while a caller loops over the result.
     */
    private static Iterable<State> states() {
        return List.copyOf(STATES.values());
    }
    /**
     * Karma states need a positive KaguyaKarma stage instead of the Mangekyo permission used for
     * ordinary states.
     */
    private static boolean available(State s) { return s.karma ? s.player.m_6084_() && !s.player.m_213877_() && !s.player.m_5833_() && KaguyaKarma.stage(s.player) > 0 : available(s.player); }
    /**
     * Ordinary states accept attacks from any side; Karma states accept only a source that passes
     * the 0.04 closeness test or scores above 0.4 against the player's view vector.
     */
    private static boolean facing(State s, Vec3 from) {
        Vec3 delta = from.m_82546_(s.player.m_146892_());
        return !s.karma || delta.m_82556_() < 0.04 || s.player.m_20154_().m_82526_(delta.m_82541_()) > 0.4;
    }
    /**
     * A stored Karma shot counts only while its player object and level are still the current ones
     * and the 600-tick expiry has not passed.
     */
    static boolean karmaStored(Player p) {
        State s = KARMA_STATES.get(p.m_20148_());
        return s != null && s.player == p && s.level == p.m_9236_() && s.shot != null && p.m_9236_().m_46467_() < s.expires;
    }
    /**
     * Clamped to 0..40, e.g. guardUntil 55 ticks ahead gives 40 and a passed guardUntil gives 0.
     */
    static int karmaTicks(Player p) {
        State s = KARMA_STATES.get(p.m_20148_());
        return s == null ? 0 : (int) Math.max(0L, Math.min(40L, s.guardUntil - p.m_9236_().m_46467_()));
    }
    static void armKarma(ServerPlayer p) { }
    /**
     * Refuses the player's own projectiles, projectiles from another level and a second capture
     * while one is still stored; on success the projectile is snapshotted by projectileReturn and
     * kept for 600 ticks.
     */
    static boolean rememberKarmaProjectile(ServerPlayer p, Projectile projectile) {
        if (KaguyaKarma.stage(p) == 0 || !p.m_6084_() || p.m_5833_() || projectile.m_213877_() || projectile.m_9236_() != p.m_9236_() || projectile.m_19749_() == p || karmaStored(p)) return false;
        State state = new State(p, true);
        state.shot = projectileReturn(projectile, p.m_284548_());
        state.attacker = projectile.m_19749_();
        state.expires = p.m_9236_().m_46467_() + 600L;
        state.guardUntil = 0L;
        KARMA_STATES.put(p.m_20148_(), state);
        captured(state);
        return true;
    }
    /**
     * Same storage rules as rememberKarmaProjectile, but the caller supplies the ReturnShot
     * directly.
     */
    static boolean rememberKarmaCast(ServerPlayer p, LivingEntity attacker, ReturnShot shot) {
        if (KaguyaKarma.stage(p) == 0 || !p.m_6084_() || p.m_5833_() || karmaStored(p)) return false;
        State state = new State(p, true);
        state.shot = shot;
        state.attacker = attacker;
        state.expires = p.m_9236_().m_46467_() + 600L;
        KARMA_STATES.put(p.m_20148_(), state);
        captured(state);
        return true;
    }
    static void clearKarma(Player p) { KARMA_STATES.remove(p.m_20148_()); }
    /**
     * The stored and availability checks run first, so fire is only reached for a valid, non-null
     * state.
     */
    static boolean releaseKarma(ServerPlayer p) { State s = KARMA_STATES.get(p.m_20148_()); return karmaStored(p) && available(s) && fire(s); }
    /**
     * Karma captures resync the Karma client state; ordinary captures show the reflection effect
     * 0.55 ahead of the eyes.
     */
    private static void captured(State s) {
        if (s.karma) { KaguyaKarmaNetwork.sync(s.player); tell(s.player, "Karma: jutsu stored. Release within 30 seconds."); }
        else { Vec3 at=s.player.m_146892_().m_82549_(s.player.m_20154_().m_82490_(.55)); JutsuVisuals.send(s.player, JutsuVisuals.Shape.MANGEKYO_REFLECTION, at, at.m_82549_(s.player.m_20154_()), PURPLE, 1.05, 12); tell(s.player, "Full Counter: attack stored. Release within 30 seconds."); }
    }

    /**
     * Narrows close to throw nothing, so try-with-resources needs no catch.
     */
    public interface Scope extends AutoCloseable {
        @Override void close();
    }

    /**
     * Thread-local so a nested or concurrent jutsu does not see another thread's caster; source
     * saves and restores these three values.
     */
    private static final ThreadLocal<LivingEntity> ATTACK_SOURCE = new ThreadLocal<>();
    private static final ThreadLocal<Object> ATTACK_TOKEN = new ThreadLocal<>();
    private static final ThreadLocal<LivingEntity> PHYSICAL_IMPACT_TARGET = new ThreadLocal<>();
    /**
     * Plain static field, set by intercept and cleared by endProjectileTick, so it is only
     * meaningful between those two calls.
     */
    private static Projectile tickingProjectile;

    /** Marks the next jutsu hits as having one source while it declares its impacts. */
    static Scope source(LivingEntity caster) { return source(caster, new Object()); }
    /**
     * The physical-impact target is cleared for the new scope; closing restores all three earlier
     * values, so nested scopes unwind in order.
     */
    static Scope source(LivingEntity caster, Object token) {
        LivingEntity previous = ATTACK_SOURCE.get();
        Object previousToken = ATTACK_TOKEN.get();
        LivingEntity previousPhysical = PHYSICAL_IMPACT_TARGET.get();
        ATTACK_SOURCE.set(caster);
        ATTACK_TOKEN.set(token);
        PHYSICAL_IMPACT_TARGET.remove();
        return () -> {
            if (previous == null) ATTACK_SOURCE.remove(); else ATTACK_SOURCE.set(previous);
            if (previousToken == null) ATTACK_TOKEN.remove(); else ATTACK_TOKEN.set(previousToken);
            if (previousPhysical == null) PHYSICAL_IMPACT_TARGET.remove();
            else PHYSICAL_IMPACT_TARGET.set(previousPhysical);
        };
    }
    public static LivingEntity attackSource() { return ATTACK_SOURCE.get(); }

    /**
     * The token of the current source scope. One caster may send several attacks in the
     * same tick, so the token rather than the caster identifies a single absorbed cast.
     */
    static Object attackToken() { return ATTACK_TOKEN.get(); }
    /** The projectile currently ticking with a Full Counter multiplier, if any. */
    static Projectile attackProjectile() { return tickingProjectile; }

    /** True only while this target is the direct target of the ambient physical source. */
    static boolean physicalImpact(LivingEntity target) {
        return PHYSICAL_IMPACT_TARGET.get() == target;
    }
    /**
     * Ordinary Full Counter eligibility: the three player checks plus permission for the ABSORB
     * ability of POWER.
     */
    static boolean available(ServerPlayer p) { return p.m_6084_() && !p.m_213877_() && !p.m_5833_() && MangekyoEyes.allowed(p, POWER, ABSORB); }
    static boolean stored(ServerPlayer p) { State s = STATES.get(p.m_20148_()); return s != null && s.shot != null; }
    /**
     * Costs 80 chakra, opens a 60-tick (3 second) guard and sets a 200-tick cooldown; stale
     * impacts are cleared so a new capture starts empty.
     */
    static boolean absorb(ServerPlayer p) {
        if (!available(p)) return false; State s = STATES.computeIfAbsent(p.m_20148_(), id -> new State(p)); long now = p.m_284548_().m_46467_();
        if (s.shot != null) { tell(p, "Full Counter: release the stored attack first."); return false; }
        if (now < s.ready || !pay(p, 80)) return false;
        s.impacts.clear();
        s.impactTick = -1L;
        s.guardUntil = now + 60L; s.ready = now+200L; Vec3 palm = p.m_146892_().m_82549_(p.m_20154_().m_82490_(.6)); JutsuVisuals.send(p, JutsuVisuals.Shape.MANGEKYO_REFLECTION, palm, palm.m_82549_(p.m_20154_()), PURPLE, .85, 12); tell(p, "Full Counter: absorption ready for 3 seconds."); return true;
    }
    /**
     * Chakra is checked before firing but only deducted after fire succeeds, so a failed shot
     * costs nothing.
     */
    static boolean release(ServerPlayer p) {
        if (!available(p)) return false; State s = STATES.get(p.m_20148_());
        if (s == null || s.shot == null || s.level != p.m_284548_() || p.m_284548_().m_46467_() >= s.expires) { tell(p, "Full Counter: no stored attack."); return false; }
        EnergyBar bar = NormalChakra.get(p); if (bar == null || bar.get() < 40) { tell(p, "Full Counter requires 40 chakra."); return false; }
        if (!fire(s)) return false; bar.set(bar.get() - 40); return true;
    }
    /**
     * Aims at the centre of the attacker's box when the attacker passes the checks and shares the
     * level, otherwise along the player's look vector, and starts 0.8 ahead of the eyes.
     */
    private static boolean fire(State s) { ServerPlayer p = s.player;
        Vec3 direction = s.attacker != null && s.attacker.m_6084_() && s.attacker.m_9236_() == p.m_9236_() ? s.attacker.m_20191_().m_82399_().m_82546_(p.m_146892_()).m_82541_() : p.m_20154_();
        Vec3 start = p.m_146892_().m_82549_(direction.m_82490_(.8)); if (!s.shot.fire(p, start, direction)) return false;
        // State is only reset after a successful fire, so a failed shot stays stored until it
        // expires.
        s.shot = null; s.attacker = null; s.impacts.clear(); s.impactTick = -1L; JutsuVisuals.send(p, s.karma ? JutsuVisuals.Shape.RING : JutsuVisuals.Shape.MANGEKYO_REFLECTION, start, start.m_82549_(direction), PURPLE, 1.3, 8); return true;
    }
    /**
     * Deducts only when the bar exists and holds at least the amount, e.g. 100 chakra and cost 80
     * leaves 20.
     */
    private static boolean pay(ServerPlayer p, int amount) { EnergyBar b=NormalChakra.get(p); if(b!=null&&b.get()>=amount){b.set(b.get()-amount); return true;} tell(p,"Full Counter requires "+amount+" chakra."); return false; }
    private static void tell(ServerPlayer p,String s){ p.m_5661_(Component.m_237113_(s), true); }

    /**
     * Picks, among all guarding states, the one whose inflated box the path from..end reaches
     * closest to its start; states already holding a shot, outside their guard, not facing the
     * source, or not enemies of a living attacker are skipped.
     */
    static boolean capture(Entity attacker, ServerLevel level, Vec3 from, Vec3 end, double radius, ReturnShot shot) {
        State best = null; double nearest = Double.MAX_VALUE;
        for (State s : states()) {
            ServerPlayer p = s.player; long now=level.m_46467_();
            if (s.level!=level || now >= s.guardUntil || s.shot != null || (!available(s)) || !facing(s, from) || attacker == p || (s.karma && !(attacker instanceof LivingEntity)) || (attacker instanceof LivingEntity living && !FugakuMangekyoEvents.enemy(p, living))) continue;
            // The box grows by 0.65 plus the radius capped at 2, e.g. radius 0.25 gives 0.9 and
            // radius 5 gives 2.65; a start point inside the box counts as contact at that point.
            AABB box = p.m_20191_().m_82400_(0.65 + Math.min(2.0, radius)); Optional<Vec3> contact = box.m_82390_(from) ? Optional.of(from) : box.m_82371_(from, end); if (contact.isEmpty()) continue;
            // A block between the start point and the contact point blocks the capture for that
            // player.
            if (level.m_45547_(new ClipContext(from, contact.get(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).m_6662_() != HitResult.Type.MISS) continue;
            double distance = from.m_82557_(contact.get()); if (distance < nearest) { nearest = distance; best = s; }
        }
        // Setting guardUntil to 0 ends the guard, so one guard window stores at most one attack.
        if (best == null) return false; best.shot = shot; best.attacker = attacker; best.expires = level.m_46467_()+600L; best.guardUntil = 0L; ServerPlayer p = best.player; JutsuVisuals.send(p, JutsuVisuals.Shape.ONMYO_ABSORB, from, p.m_146892_(), PURPLE, 1.0, 10); captured(best); return true;
    }

    static boolean capture(LivingEntity attacker, Vec3 from, Vec3 end, double radius, ReturnShot shot) {
        return capture(attacker, (ServerLevel) attacker.m_9236_(), from, end, radius, shot);
    }

    /**
     * Captures a declared attack on a guarding Full Counter user so it can be released
     * later at doubled power. The same attacker may add several impacts in the absorbed
     * tick, and repeating a cast that was already absorbed is swallowed without
     * consuming another charge.
     */
    public static boolean captureImpact(Entity attacker, LivingEntity target, Impact impact) {
        return captureImpact(attacker, target, impact, true);
    }

    /**
     * Green cubes and the advanced-jutsu absorbers are consulted first; both report true as
     * handled, which also tells callers to drop the original hit.
     */
    private static boolean captureImpact(Entity attacker, LivingEntity target, Impact impact, boolean jutsu) {
        if (attacker == null) attacker = attackSource();
        if (GreenPerfectCube.separates(attacker, target)) return true;
        if (AdvancedJutsuEvents.absorbImpact(attacker, target, impact, jutsu)) return true;
        if (!(target instanceof ServerPlayer p) || attacker == p) return false;
        // Non-enemy living attackers pass straight through and keep their normal effect.
        if (attacker instanceof LivingEntity living && !FugakuMangekyoEvents.enemy(p, living)) return false;
        State s = STATES.get(p.m_20148_());
        long now = p.m_284548_().m_46467_();
        if (s == null || !available(s)) s = null; if (s == null || s.level != p.m_284548_() || !available(s)) return false;
        State capturedState = s; Object token = attackToken();
        // A cast token already absorbed within its 600-tick window is swallowed, e.g. a jutsu that
        // re-declares its hit on later ticks; hits in the capture tick itself fall through so they
        // can join the stored attack.
        if (token != null && s.absorbedCasts.getOrDefault(token, 0L) > now && s.impactTick != now) return true;
        if (s.shot != null) {
            // While a shot is stored, only impacts in the capture tick from the same attacker (or
            // when either attacker is unknown) are added; anything later hits normally.
            if (s.impactTick != now || (attacker != null && s.attacker != null && attacker != s.attacker)) return false;
            if (s.attacker == null) s.attacker = attacker;
            s.impacts.add(impact);
            return true;
        }
        if (now >= s.guardUntil) return false;
        // The token is remembered for 600 ticks, matching the stored shot's lifetime.
        s.attacker = attacker; s.impactTick = now; s.impacts.clear(); s.impacts.add(impact); if (token != null) s.absorbedCasts.put(token, now + 600L);
        s.shot = (owner, from, direction) -> {
            // The replay prefers the original attacker; if it is unavailable, a 48-block ray along
            // the aim picks the first enemy living entity within 1 block of the path.
            LivingEntity victim = capturedState.attacker instanceof LivingEntity living && living.m_6084_() && living.m_9236_() == owner.m_9236_() ? living : null;
            if (victim == null) {
                Vec3 end = from.m_82549_(direction.m_82490_(48.0)); end = owner.m_9236_().m_45547_(new ClipContext(from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).m_82450_();
                EntityHitResult hit = ProjectileUtil.m_37287_(owner, from, end, new AABB(from,end).m_82400_(1.0), e -> e instanceof LivingEntity livingCandidate && livingCandidate.m_6084_() && FugakuMangekyoEvents.enemy(owner, livingCandidate), from.m_82557_(end));
                if (hit != null) victim = (LivingEntity) hit.m_82443_();
            }
            // 2304 is 48 squared; a victim that is farther away or not in clear sight from the
            // eyes gets only the miss visual, and the shot still counts as fired.
            if (victim == null || owner.m_20280_(victim) > 2304.0 || owner.m_9236_().m_45547_(new ClipContext(owner.m_146892_(), victim.m_146892_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).m_6662_() != HitResult.Type.MISS) {
                Vec3 end = owner.m_9236_().m_45547_(new ClipContext(from, from.m_82549_(direction.m_82490_(48.0)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).m_82450_(); JutsuAim.miss(owner, end, PURPLE); return true;
            }
            JutsuVisuals.send(owner, JutsuVisuals.Shape.LINE, from, victim.m_146892_(), PURPLE, 0.35, 12);
            // Replaying under the owner's own source scope makes the owner the caster for any
            // captures the replayed impacts trigger, so a victim guarding with Full Counter can
            // absorb them in turn.
            try (Scope ignored = source(owner)) {
                // Replay every hit absorbed in the captured tick at doubled power.
                for (Impact part : List.copyOf(capturedState.impacts)) part.apply(owner, victim, 2.0F);
            }
            return true;
        };
        s.guardUntil = 0L;
        s.expires = now+600L;
        JutsuVisuals.send(p, JutsuVisuals.Shape.ONMYO_ABSORB, p.m_146892_().m_82549_(p.m_20154_()), p.m_146892_(), PURPLE, 1.0, 10); captured(s); return true;
    }

    /**
     * Effects whose type answers m_19486_ true are never captured; a copy is kept so the replay is
     * built from the values at capture time.
     */
    public static boolean captureEffect(LivingEntity target, MobEffectInstance effect, Entity source) {
        if (effect.m_19544_().m_19486_()) return false;
        MobEffectInstance copy = new MobEffectInstance(effect);
        if (source == null && tickingProjectile != null) source = tickingProjectile.m_19749_();
        // Duration is multiplied by the scale truncated to an int, e.g. 100 ticks at scale 2.0
        // becomes 200, with -1 kept as -1 and the product capped at Integer.MAX_VALUE; the hit
        // counts as jutsu when a source scope is open or the ticking projectile is a chakra
        // projectile.
        return captureImpact(source, target, (owner, victim, scale) -> victim.m_147207_(new MobEffectInstance(copy.m_19544_(), copy.m_19557_() == -1 ? -1 : (int) Math.min(Integer.MAX_VALUE, (long) copy.m_19557_() * (int)scale), copy.m_19564_(), copy.m_19571_(), copy.m_19572_(), copy.m_19575_()), owner), attackSource() != null || tickingProjectile != null && WaterReleaseJutsus.isChakraProjectile(tickingProjectile));
    }
    /**
     * On replay the victim's own Full Counter may capture the disarm first; otherwise up to
     * round(scale) weapons are dropped toward the owner, e.g. scale 2 empties both hands, and a
     * hand is only emptied if its drop was added to the level.
     */
    static boolean captureDisarm(LivingEntity attacker, LivingEntity target) { return captureImpact(attacker, target, (owner, victim, scale) -> { if (captureDisarm(owner, victim)) return; int remaining = Math.round(scale); EnumMap<InteractionHand, ItemStack> weapons = new EnumMap<>(InteractionHand.class); for (InteractionHand hand : InteractionHand.values()) { ItemStack held = victim.m_21120_(hand); if (remaining > 0 && ArtificialMangekyoEvents.isWeapon(held)) { weapons.put(hand, held.m_41777_()); remaining--; } } List<InteractionHand> droppedHands = new ArrayList<>(); for (Map.Entry<InteractionHand, ItemStack> entry : weapons.entrySet()) { ItemEntity dropped = new ItemEntity(victim.m_9236_(), victim.m_20185_(), victim.m_20188_(), victim.m_20189_(), entry.getValue()); dropped.m_32010_(10); dropped.m_20256_(owner.m_20182_().m_82546_(victim.m_20182_()).m_82541_()); if (victim.m_9236_().m_7967_(dropped)) droppedHands.add(entry.getKey()); } for (InteractionHand hand : droppedHands) victim.m_21008_(hand, ItemStack.f_41583_); if (victim instanceof ServerPlayer player) { player.m_150109_().m_6596_(); player.f_36096_.m_38946_(); } }); }

    /**
     * On replay the positions are swapped only when m_45756_ accepts each entity's box moved to
     * the other's position; players are moved with m_8999_, other entities with m_6021_.
     */
    static boolean captureSwap(LivingEntity attacker, LivingEntity target) { return captureImpact(attacker, target, (owner, victim, scale) -> { if (captureSwap(owner, victim)) return; Vec3 a = owner.m_20182_(), b = victim.m_20182_(); if (!owner.m_9236_().m_45756_(owner, owner.m_20191_().m_82383_(b.m_82546_(a))) || !victim.m_9236_().m_45756_(victim, victim.m_20191_().m_82383_(a.m_82546_(b)))) return; owner.m_8999_(owner.m_284548_(), b.f_82479_, b.f_82480_, b.f_82481_, owner.m_146908_(), owner.m_146909_()); if (victim instanceof ServerPlayer player) player.m_8999_(owner.m_284548_(), a.f_82479_, a.f_82480_, a.f_82481_, player.m_146908_(), player.m_146909_()); else victim.m_6021_(a.f_82479_, a.f_82480_, a.f_82481_); }); }
    /**
     * Captures a push or pull. On release the victim is moved away from (or towards)
     * the owner with the original horizontal speed and vertical motion, scaled.
     */
    public static boolean captureMotion(LivingEntity attacker, Entity target, Vec3 motion) {
        if (target instanceof LivingEntity living) {
            // Motion pointing against the attacker-to-target offset is treated as a pull, which
            // the replay keeps by reversing its direction.
            boolean pulling = motion.m_82526_(target.m_20182_().m_82546_(attacker.m_20182_())) < 0.0;
            return captureImpact(attacker, living, (owner, victim, scale) -> {
                Vec3 direction = victim.m_20182_().m_82546_(owner.m_20182_()).m_82541_().m_82490_(pulling ? -1.0 : 1.0);
                Vec3 reflected = direction.m_82490_(motion.m_165924_() * scale).m_82520_(0.0, motion.f_82480_ * scale, 0.0);
                // The reflected motion is first offered to the victim's own Full Counter; only if
                // not captured is it applied, with f_19864_ set to true.
                if (!captureMotion(owner, victim, reflected)) { victim.m_20256_(reflected); victim.f_19864_ = true; }
            });
        }
        return false;
    }

    /**
     * Runs at highest priority so a captured hit is cancelled before other handlers act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void absorbDamage(LivingAttackEvent event) {
        // The source falls back from the event's causing entity to the owner of the ticking
        // projectile, then to the open source scope.
        Entity source = event.getSource().m_7639_();
        if (source == null && tickingProjectile != null) source = tickingProjectile.m_19749_();
        if (source == null) source = attackSource();
        if (source != null && !(event.getAmount() <= 0.0F)) {
            boolean jutsu = isJutsuDamage(event.getSource());
            // Inside a source scope, a non-jutsu hit records its target as the physical-impact
            // target, while a jutsu hit clears it.
            if (attackSource() != null) {
                if (jutsu) PHYSICAL_IMPACT_TARGET.remove();
                else PHYSICAL_IMPACT_TARGET.set(event.getEntity());
            }
            float amount=event.getAmount();
            AbilityVisualProfile.Family family = JutsuDamage.family(event.getSource());
            // The replay deals amount times scale with the same ability family, e.g. 6 damage
            // replayed at 2.0 deals 12.
            if (captureImpact(source, event.getEntity(), (owner, victim, scale) -> victim.m_6469_(JutsuDamage.typed(owner.m_269291_().m_269104_(owner, owner), family), amount*scale), jutsu)) event.setCanceled(true);
        }
   }

    /**
     * Projectile hits count as jutsu when they come from a chakra projectile that is not a solid
     * one; any other hit counts only inside a source scope and when it is none of the three listed
     * damage types.
     */
    static boolean isJutsuDamage(DamageSource source) {
        Entity direct = source.m_7640_();
        if (direct instanceof Projectile projectile)
            return !WaterReleaseJutsus.isSolidChakraProjectile(projectile)
                    && WaterReleaseJutsus.isChakraProjectile(projectile);
        return !source.m_276093_(DamageTypes.f_268464_) && !source.m_276093_(DamageTypes.f_268566_)
                && !source.m_276093_(DamageTypes.f_268511_) && attackSource() != null;
    }

    /**
     * Mastery is looked up on the original caster when known, so a returned jutsu keeps its first
     * caster's mastery before the multiplier is applied.
     */
    static float strength(LivingEntity owner, LivingEntity original, float multiplier, String ability, float damage) {
        return JutsuMastery.strength(original == null ? owner : original, "chakra", ability, damage) * multiplier;
    }
    /**
     * Resolves the caster recorded by projectileReturn, and only for the projectile currently
     * ticking whose owner is the given entity.
     */
    static LivingEntity masteryCaster(LivingEntity owner) {
        if (tickingProjectile != null && tickingProjectile.m_19749_() == owner && owner.m_9236_() instanceof ServerLevel level) {
            CompoundTag tag = tickingProjectile.getPersistentData();
            if (tag.m_128403_("FullCounterOriginalCaster") && level.m_8791_(tag.m_128342_("FullCounterOriginalCaster")) instanceof LivingEntity original) return original;
        }
        return owner;
    }
    /**
     * Clears the tick field first so a projectile from an earlier tick is never reported; only
     * chakra projectiles are captured, and only when some state is currently guarding in that
     * level.
     */
    public static boolean intercept(Entity entity) {
        tickingProjectile = null;
        if (!(entity instanceof Projectile projectile) || !(entity.m_9236_() instanceof ServerLevel level)) return false;
        if (projectile.getPersistentData().m_128457_(MULTIPLIER) > 0.0F) tickingProjectile = projectile;
        if (!WaterReleaseJutsus.isChakraProjectile(projectile)) return false;
        if (StreamSupport.stream(states().spliterator(), false).noneMatch(s -> s.level==level && s.shot==null && level.m_46467_()<s.guardUntil && available(s))) return false;
        // The capture path runs from the projectile's position along one tick of velocity, cut
        // short at the first block.
        Vec3 from = projectile.m_20182_(); Vec3 velocity = projectile.m_20184_(); Vec3 end = level.m_45547_(new ClipContext(from, from.m_82549_(velocity), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile)).m_82450_();
        if (!capture(projectile.m_19749_(), level, from, end, projectile.m_20205_() * 0.5, projectileReturn(projectile, level))) return false;
        // After capture the projectile has m_146870_ called on it, and the tick field is cleared.
        projectile.m_146870_(); tickingProjectile = null; return true;
    }
    /**
     * Snapshots the projectile's saved data without its UUID, so each return spawns a separate
     * entity under a fresh random id.
     */
    private static ReturnShot projectileReturn(Projectile projectile, ServerLevel level) {
        CompoundTag saved = new CompoundTag(); projectile.m_20240_(saved); saved.m_128473_("UUID"); EntityType<?> type = projectile.m_6095_(); Vec3 velocity = projectile.m_20184_(); UUID originalCaster = projectile.m_19749_()==null ? null : projectile.m_19749_().m_20148_(); float multiplier=projectile.getPersistentData().m_128457_("galdetra:full_counter_multiplier");
        return (player, from, direction) -> {
            Entity created = type.m_20615_(level); if (!(created instanceof Projectile returned)) return false;
            returned.m_20258_(saved.m_6426_()); returned.m_20084_(UUID.randomUUID()); returned.m_5602_(player); returned.m_146884_(from);
            if (!returned.getPersistentData().m_128403_("FullCounterOriginalCaster") && originalCaster != null) returned.getPersistentData().m_128362_("FullCounterOriginalCaster", originalCaster);
            // Speed is the original speed with a floor of 0.6, e.g. 1.5 stays 1.5 and 0.3 becomes
            // 0.6; hurting projectiles also get their acceleration turned to the new direction
            // with its length kept.
            returned.m_20256_(direction.m_82490_(Math.max(0.6, velocity.m_82553_()))); returned.f_19797_ = 0;
            if (returned instanceof AbstractHurtingProjectile fire) { double acceleration=new Vec3(fire.f_36813_,fire.f_36814_,fire.f_36815_).m_82553_(); fire.f_36813_=direction.f_82479_*acceleration; fire.f_36814_=direction.f_82480_*acceleration; fire.f_36815_=direction.f_82481_*acceleration; }
            // Multipliers compound, e.g. a fresh projectile returns at 2 and a twice-returned one
            // at 4.
            returned.getPersistentData().m_128350_(MULTIPLIER, multiplier > 0.0F ? multiplier * 2.0F : 2.0F); return level.m_7967_(returned);
        };
    }
    /**
     * Must be called after a projectile's tick so later damage is not scaled by its multiplier.
     */
    public static void endProjectileTick(){ tickingProjectile=null; }
    /**
     * Scales damage only when the causing entity is the projectile's owner, e.g. 5 damage with
     * multiplier 2 becomes 10.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingHurtEvent event) { Entity direct=event.getSource().m_7640_(); Projectile projectile=direct instanceof Projectile p ? p : tickingProjectile; if (projectile != null && event.getSource().m_7639_() == projectile.m_19749_()) { float multiplier = projectile.getPersistentData().m_128457_(MULTIPLIER); if (multiplier > 0.0F) event.setAmount(event.getAmount() * multiplier); } }
    /**
     * Karma states are dropped when unavailable, replaced, moved to another level or past expiry,
     * and the client is resynced.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) return;
        State karma=KARMA_STATES.get(p.m_20148_()); if(karma!=null&&(!available(karma)||karma.player!=p||karma.level!=p.m_9236_()||karma.shot!=null&&p.m_9236_().m_46467_()>=karma.expires)){ KARMA_STATES.remove(p.m_20148_()); KaguyaKarmaNetwork.sync(p); }
        State s = STATES.get(p.m_20148_());
        // An ordinary state that is no longer available or belongs to an older player object or
        // level is discarded, with any stored shot.
        if (!available(p) || s != null && (s.player != p || s.level != p.m_284548_())) { STATES.remove(p.m_20148_()); return; }
        s = STATES.computeIfAbsent(p.m_20148_(), id -> new State(p)); if (s.shot != null && p.m_284548_().m_46467_()>=s.expires) { s.shot = null; s.attacker = null; }
        // Absorb and release fire only on the tick a toggle turns on, since the previous values
        // are kept in absorbPressed and returnPressed.
        boolean absorb = SharinganEvents.isAbilityEnabled(p, POWER, ABSORB), release = SharinganEvents.isAbilityEnabled(p, POWER, RETURN); if (absorb && !s.absorbPressed) absorb(p); if (release && !s.returnPressed) release(p); s.absorbPressed = absorb; s.returnPressed = release;
    }
    /**
     * Both maps are cleared for the player, so a stored attack does not survive logout.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { STATES.remove(event.getEntity().m_20148_()); KARMA_STATES.remove(event.getEntity().m_20148_()); }
    /**
     * The thread-local values are only removed for the thread that handles this event.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { STATES.clear(); KARMA_STATES.clear(); tickingProjectile = null; ATTACK_SOURCE.remove(); ATTACK_TOKEN.remove(); }

    /** An absorbed hit, replayed on release against a victim with the given power scale. */
    @FunctionalInterface public interface Impact { void apply(ServerPlayer caster, LivingEntity target, float power); }
    private FullCounter() {}
}
