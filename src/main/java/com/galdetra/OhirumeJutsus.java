/*
 * Runs the server side of a set of gravity-sphere techniques tied to one power: a player creates
 * up to four spheres, sends a chosen sphere to attract, crush, defend or detonate, or flies while
 * spheres exist. The player tick polls each move's ability toggle and turns each new press into a
 * cast call. A cast checks its gates, charges chakra, changes sphere state and sets a cooldown.
 * Each sphere's own tick calls tickSphere to move it, switch queued modes on arrival, charge
 * upkeep and apply gravity or detonation. Four static maps keyed by player UUID hold spheres, the
 * last selection, held moves and flight state, and clear and the event handlers empty them.
 */
package com.galdetra;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class OhirumeJutsus {
    /**
     * Used as the gate in active, in MangekyoEyes.allowed and for the ability cooldown lookup in
     * cast.
     */
    public static final ResourceLocation POWER = new ResourceLocation("galdetra", "sarada_mangekyo_sharingan");
    /**
     * Each id is the ability key passed to MangekyoEyes.allowed and
     * SharinganEvents.isAbilityEnabled, and it is also part of the persistent cooldown key.
     */
    public enum Move {
        CREATE("ohirume_creation"), ATTRACT("ohirume_attraction"), CRUSH("ohirume_crush"), DEFEND("ohirume_defense"), FLIGHT("ohirume_flight"), DETONATE("ohirume_detonation");
        public final String id;
        Move(String id) { this.id = id; }
        /**
         * The switch has no default, so adding a constant without a matching case stops
         * compilation.
         */
        OhirumeConfig.Technique config() { return switch (this) { case CREATE -> OhirumeConfig.CREATE; case ATTRACT -> OhirumeConfig.ATTRACT; case CRUSH -> OhirumeConfig.CRUSH; case DEFEND -> OhirumeConfig.DEFEND; case FLIGHT -> OhirumeConfig.FLIGHT; case DETONATE -> OhirumeConfig.DETONATE; }; }
    }
    /**
     * Maps owner UUID to sphere UUID to entity in insertion order, so a sphere's index in
     * spheres(p) is its creation order, and reservePosition turns that index into a slot. Indices
     * shift down when an earlier sphere is removed.
     */
    private static final Map<UUID, LinkedHashMap<UUID, OhirumeSphereEntity>> SPHERES = new HashMap<>();
    /**
     * The sphere last created or aimed at, which selected prefers when nothing is aimed at.
     */
    private static final Map<UUID, UUID> SELECTED = new HashMap<>();
    /**
     * Moves whose ability was on during the last tick, used to cast only on the tick a move turns
     * on.
     */
    private static final Map<UUID, EnumSet<Move>> PRESSED = new HashMap<>();
    /**
     * A player has an entry only while flying on the server.
     */
    private static final Map<UUID, Flight> FLIGHTS = new HashMap<>();
    private OhirumeJutsus() {}
    /**
     * Every entry point bails or clears when this is false, so losing the power or failing any of
     * the three player checks ends all sphere activity.
     */
    static boolean active(ServerPlayer p) { return p.m_6084_() && !p.m_213877_() && !p.m_5833_() && SharinganPowerProvider.activePowers(p).contains(POWER); }
    /**
     * True for any move id except creation; an unknown id gives false.
     */
    public static boolean control(String id) { return Arrays.stream(Move.values()).anyMatch(m -> m != Move.CREATE && m.id.equals(id)); }
    static boolean enemy(LivingEntity p, LivingEntity e) { return p instanceof ServerPlayer sp ? YachihokoJutsus.enemy(sp, e) : WaterReleaseJutsus.enemy(p, e); }
    private static boolean canAffect(LivingEntity p, LivingEntity e) { return !MangekyoAfflictions.isAbsorbing(e) && enemy(p, e); }
    /**
     * Prefers the cached caster; otherwise it resolves ownerId through the level's server when the
     * sphere sits in a ServerLevel, and gives null if neither works.
     */
    static ServerPlayer owner(OhirumeSphereEntity s) { return s.caster != null ? s.caster : s.m_9236_() instanceof ServerLevel level && s.ownerId() != null ? level.m_7654_().m_6846_().m_11259_(s.ownerId()) : null; }
    /**
     * Keeps only spheres that pass the m_213877_ check and share the player's level. A player with
     * no entry gets a temporary empty map, so nothing is inserted, and toList returns an
     * unmodifiable list.
     */
    static List<OhirumeSphereEntity> spheres(ServerPlayer p) { return SPHERES.getOrDefault(p.m_20148_(), new LinkedHashMap<>()).values().stream().filter(s -> !s.m_213877_() && s.m_9236_() == p.m_9236_()).toList(); }
    /**
     * Drops the owner's map once it is empty, so SPHERES keeps no empty entries.
     */
    static void removed(OhirumeSphereEntity s) { var map = SPHERES.get(s.ownerId()); if (map != null) { map.remove(s.m_20148_()); if (map.isEmpty()) SPHERES.remove(s.ownerId()); } }
    static boolean pay(ServerPlayer p, int cost) { return YachihokoJutsus.spend(p, cost); }
    /**
     * Casts a block ray from the eye along the view up to RANGE. On a miss it returns the end
     * point; on a hit it returns a point 0.35 back along the view from the hit, in front of the
     * block face.
     */
    static Vec3 aim(ServerPlayer p) {
        Vec3 eye = p.m_146892_(), max = eye.m_82549_(p.m_20154_().m_82490_(OhirumeConfig.RANGE.get()));
        var hit = p.m_9236_().m_45547_(new ClipContext(eye, max, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.m_6662_() == HitResult.Type.MISS ? max : hit.m_82450_().m_82546_(p.m_20154_().m_82490_(0.35));
    }
    static boolean clearRay(Entity e, Vec3 target) { return e.m_9236_().m_45547_(new ClipContext(e.m_20182_(), target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e)).m_6662_() == HitResult.Type.MISS; }

    /**
     * The containing block must pass two level checks, and a box of the given diameter must pass
     * m_45772_. That box is centred horizontally on pos and rises one diameter from it, with its
     * top below the level's upper bound. For example, diameter 0.5 at (10, 64, 10) tests x and z
     * from 9.75 to 10.25 and y from 64 to 64.5.
     */
    private static boolean validPosition(ServerPlayer p, Vec3 pos, float diameter) {
        return p.m_9236_().m_46805_(BlockPos.m_274446_(pos)) && p.m_9236_().m_6857_().m_61937_(BlockPos.m_274446_(pos)) && pos.f_82480_ > p.m_9236_().m_141937_() && pos.f_82480_ + diameter < p.m_9236_().m_151558_() && p.m_9236_().m_45772_(new AABB(pos.f_82479_ - diameter / 2, pos.f_82480_, pos.f_82481_ - diameter / 2, pos.f_82479_ + diameter / 2, pos.f_82480_ + diameter, pos.f_82481_ + diameter / 2));
    }

    /**
     * Repeats the gates on its own (active, allowed, under four spheres, within RANGE + 1 of the
     * eye, valid space) and returns null on any failure, so cast can refund.
     */
    static OhirumeSphereEntity create(ServerPlayer p, Vec3 pos) {
        if (!active(p) || !MangekyoEyes.allowed(p, POWER, Move.CREATE.id) || spheres(p).size() >= 4 || p.m_146892_().m_82554_(pos) > OhirumeConfig.RANGE.get() + 1.0 || !validPosition(p, pos, 0.5F)) return null;
        OhirumeSphereEntity s = new OhirumeSphereEntity(GaldeTra.OHIRUME_SPHERE.get(), p.m_9236_());
        s.configure(p, pos);
        // The sphere is registered only after the level accepts it, so SPHERES never holds an
        // entity that was not added.
        if (!p.m_9236_().m_7967_(s)) return null;
        SPHERES.computeIfAbsent(p.m_20148_(), id -> new LinkedHashMap<>()).put(s.m_20148_(), s);
        SELECTED.put(p.m_20148_(), s.m_20148_());
        particles(s, true, 10);
        return s;
    }

    /**
     * Skips spheres detonating or queued to detonate. First choice is the nearest sphere whose
     * box, grown by 0.35, is crossed by the view ray within RANGE and that passes m_142582_; that
     * choice is stored. Otherwise, among spheres within RANGE that pass m_142582_, it picks the
     * stored selection, then the first following sphere, then the first in creation order, or
     * null.
     */
    static OhirumeSphereEntity selected(ServerPlayer p) {
        var all = spheres(p).stream().filter(s -> s.mode() != 4 && s.pendingMode != 4).toList();
        Vec3 eye = p.m_146892_(), view = p.m_20154_(), max = eye.m_82549_(view.m_82490_(OhirumeConfig.RANGE.get()));
        OhirumeSphereEntity aimed = all.stream().filter(s -> s.m_20191_().m_82400_(0.35).m_82371_(eye, max).isPresent() && p.m_142582_(s)).min(Comparator.comparingDouble(s -> s.m_20280_(p))).orElse(null);
        if (aimed != null) { SELECTED.put(p.m_20148_(), aimed.m_20148_()); return aimed; }
        // Compares squared distance with RANGE squared, so no square root is needed.
        var near = all.stream().filter(s -> s.m_20280_(p) <= OhirumeConfig.RANGE.get() * OhirumeConfig.RANGE.get() && p.m_142582_(s)).toList();
        return near.stream().filter(s -> s.m_20148_().equals(SELECTED.get(p.m_20148_()))).findFirst().orElseGet(() -> near.stream().filter(s -> s.following).findFirst().orElse(near.isEmpty() ? null : near.get(0)));
    }

    /**
     * Returns false so callers can write return fail(...) and report failure in one step.
     */
    private static boolean fail(ServerPlayer p, String message) { p.m_5661_(Component.m_237113_(message), true); return false; }

    static boolean cast(ServerPlayer p, Move move) {
        if (!active(p) || !MangekyoEyes.allowed(p, POWER, move.id)) return false;
        // This comes before the combat and paralysis checks, so a restrained player can still end
        // flight.
        if (move == Move.FLIGHT && flying(p)) { stopFlight(p); return true; }
        if (CombatGuard.preventsAttacks(p) || NeuralDisruption.paralyzed(p) || KokuyoCrystallization.immobilized(p)) return false;
        var c = move.config();
        long now = p.m_9236_().m_46467_();
        String key = "galdetra:ohirume_ready_" + move.id;
        // The stored value is the game time at which this move becomes usable again.
        if (p.getPersistentData().m_128454_(key) > now) return fail(p, "Ohirume is recovering.");
        // Creation and flight need no target; the other moves act on the selected sphere.
        OhirumeSphereEntity s = move == Move.CREATE || move == Move.FLIGHT ? null : selected(p);
        if (move != Move.CREATE && spheres(p).isEmpty()) return fail(p, "Create a gravitational sphere with the left eye first.");
        if (move != Move.CREATE && move != Move.FLIGHT && (s == null || s.mode() == 4)) return fail(p, "Aim at one of your active spheres.");
        // The new sphere's slot index is the current count, so with two spheres it takes slot 2.
        // That slot must also be reachable by a clear block ray from the eye.
        Vec3 pos = move == Move.CREATE ? reservePosition(p, spheres(p).size(), .5F) : null;
        if (move == Move.CREATE && (spheres(p).size() >= 4 || !validPosition(p, pos, .5F) || p.m_9236_().m_45547_(new ClipContext(p.m_146892_(), pos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).m_6662_() != HitResult.Type.MISS)) return fail(p, "Four spheres maximum; leave clear space behind you.");
        if (move == Move.FLIGHT && (p.m_20159_() || p.m_20069_() || p.m_20077_() || p.m_21255_() || p.m_150110_().f_35935_)) return false;
        // Chakra is charged only after every check has passed, so a rejected cast costs nothing.
        if (!pay(p, c.cost().get())) return fail(p, "Not enough chakra.");
        switch (move) {
            // If create still fails, the cost is given back, and a new sphere starts out following
            // its owner.
            case CREATE -> { OhirumeSphereEntity created = create(p, pos); if (created == null) { NormalChakra.get(p).add(c.cost().get()); return false; } created.following = true; }
            // Sneaking also flips whether items and hostile projectiles are pulled. If the sphere
            // is already attracting or heading there, the cast recalls it instead.
            case ATTRACT -> { if (p.m_6144_()) { s.includeItems = !s.includeItems; p.m_5661_(Component.m_237113_("Gravity targets: enemies" + (s.includeItems ? ", loose items and hostile projectiles" : " only")), true); } if (s.mode() == 1 || s.pendingMode == 1) recall(s); else attack(p, s, 1); }
            case CRUSH -> attack(p, s, 2);
            // Acts as a toggle: an already defending sphere is just recalled to idle, otherwise it
            // is recalled and then set to defend, so it keeps following the player while
            // shielding.
            case DEFEND -> { boolean off = s.mode() == 3; recall(s); if (!off) s.mode(3); }
            // Flight records the prior gravity flag before m_20242_(true) is set, so stopFlight
            // can restore it.
            case FLIGHT -> { FLIGHTS.put(p.m_20148_(), new Flight(p)); p.m_20242_(true); OhirumeNetwork.sync(p, true); }
            case DETONATE -> attack(p, s, 4);
        }
        // For example, a cast at time 1000 with cooldown 40 stores 1040, and the check above
        // rejects casts until time reaches 1040.
        p.getPersistentData().m_128356_(key, now + c.cooldown().get());
        AbilityInstance ability = PowerManager.getPowerHandler(p).map(h -> h.getPowerHolders().get(POWER)).map(h -> h.getAbilities().get(move.id)).orElse(null);
        // The ability's own cooldown is 5 ticks for flight; the stored key still uses the
        // configured cooldown.
        if (ability != null) ability.startCooldown(p, move == Move.FLIGHT ? 5 : c.cooldown().get());
        return true;
    }

    /**
     * Only the END phase on the server is handled. If the power is inactive, everything the player
     * owns is cleared.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        if (!active(p)) { clear(p); return; }
        EnumSet<Move> pressed = PRESSED.computeIfAbsent(p.m_20148_(), id -> EnumSet.noneOf(Move.class));
        for (Move move : Move.values()) {
            boolean down = SharinganEvents.isAbilityEnabled(p, POWER, move.id) && MangekyoEyes.allowed(p, POWER, move.id);
            // EnumSet.add returns true only when the move was not already held, so holding a
            // toggle casts once and releasing it re-arms it.
            if (down && pressed.add(move)) cast(p, move);
            if (!down) pressed.remove(move);
        }
        // While attraction is not allowed, all of the player's spheres are recalled every tick.
        if (!MangekyoEyes.allowed(p, POWER, Move.ATTRACT.id)) for (var s : spheres(p)) recall(s);
        tickFlight(p);
    }

    // Sphere modes: 0 idle, 1 attract, 2 crush, 3 defend, 4 detonate.
    static void recall(OhirumeSphereEntity s) { s.pendingMode = -1; s.destination = null; s.following = true; s.mode(0); }
    /**
     * Starts from the aim point, then scans enemies in the box between eye and aim point, grown by
     * 1. The nearest crossing of the eye ray with an enemy box grown by 0.3 that passes m_142582_
     * replaces it, so the sphere goes to the first visible enemy in line, else to the block point.
     */
    static Vec3 attackTarget(ServerPlayer p) {
        Vec3 eye = p.m_146892_(), max = aim(p), best = max; double bd = eye.m_82557_(max);
        for (var e : p.m_9236_().m_6443_(LivingEntity.class, new AABB(eye, max).m_82400_(1), e -> enemy(p, e))) {
            var b = e.m_20191_().m_82400_(.3).m_82371_(eye, max);
            if (b.isPresent() && eye.m_82557_(b.get()) < bd && p.m_142582_(e)) { bd = eye.m_82557_(b.get()); best = b.get(); }
        }
        return best;
    }
    /**
     * A following sphere detaches, heads to the target idle and queues the mode. A sphere still
     * more than 0.25 from its destination (0.0625 squared) only has its queued mode replaced.
     * Otherwise the mode applies at once; for example, 0.2 away gives 0.04 and switches now.
     */
    static void attack(ServerPlayer p, OhirumeSphereEntity s, int next) {
        if (s.following) { s.following = false; s.destination = attackTarget(p); s.mode(0); s.pendingMode = next; }
        else if (s.destination != null && s.m_20182_().m_82557_(s.destination) > .0625) s.pendingMode = next;
        else { s.destination = null; s.pendingMode = -1; s.mode(next); }
    }

    /**
     * Index 0 to 3 gives angles of 45, 135, 225 and 315 degrees around a point behind the player,
     * rotated by f_20883_, with a ±0.025 bob from f_19797_. Index 0 with diameter 0.5 gives side ≈
     * 0.60, back 1.2 and height 1.2 + 0.60 − 0.25 ≈ 1.55.
     */
    static Vec3 reservePosition(ServerPlayer p, int index, float diameter) {
        double angle = Math.PI / 4 + index * Math.PI * .5, yaw = Math.toRadians(p.f_20883_);
        double side = Math.cos(angle) * .85, back = .95 + diameter * .5;
        return p.m_20182_().m_82520_(Math.cos(yaw) * side + Math.sin(yaw) * back, 1.2 + Math.sin(angle) * .85 - diameter * .5 + Math.sin(p.f_19797_ * .06 + index * .7) * .025, Math.sin(yaw) * side - Math.cos(yaw) * back);
    }

    /**
     * A sphere is discarded when its owner is missing, inactive or in another level, when
     * remaining counts down to zero, or when it is over 64 blocks away (4096 squared).
     */
    static void tickSphere(OhirumeSphereEntity s) {
        ServerPlayer p = owner(s);
        if (p == null || !active(p) || p.m_9236_() != s.m_9236_() || --s.remaining <= 0 || s.m_20280_(p) > 64 * 64) { s.m_146870_(); return; }
        if (s.following && s.mode() != 4) s.destination = reservePosition(p, spheres(p).indexOf(s), s.diameter());
        if (s.destination != null && s.mode() != 4) {
            Vec3 v = s.destination.m_82546_(s.m_20182_()); double len = v.m_82553_();
            if (len > .02) {
                // Each step is 20% of the remaining distance, capped at 0.45. From 2 blocks away
                // the step is 0.4, from 5 it is 0.45, and movement stops within 0.02.
                Vec3 next = v.m_82490_(Math.min(.45, len * .2) / len);
                // A blocked step recalls the sphere if a mode was queued, otherwise it just drops
                // the destination and stays put.
                if (validPosition(p, s.m_20182_().m_82549_(next), s.diameter()) && clearRay(s, s.m_20182_().m_82549_(next))) { s.m_6478_(MoverType.SELF, next); s.f_19812_ = true; }
                else if (s.pendingMode >= 0) recall(s);
                else s.destination = null;
            }
        }
        // Arrival within 0.25 applies the queued mode and clears both queue and destination.
        if (s.pendingMode >= 0 && s.destination != null && s.m_20182_().m_82557_(s.destination) <= .0625) { int next = s.pendingMode; s.pendingMode = -1; s.destination = null; s.mode(next); }
        if (s.mode() != 0 && !MangekyoEyes.allowed(p, POWER, Move.ATTRACT.id)) s.mode(0);
        // Detonation shrinks the sphere by 25% a tick, not below 0.05, and fires on the eighth
        // tick. A diameter of 1 reaches about 0.13 after seven shrinks. Crush ends in a recall
        // after CRUSH_TICKS.
        if (s.mode() == 4) { if (++s.modeTicks >= 8) { detonate(s, p); return; } s.resize(Math.max(.05F, s.diameter() * .75F)); }
        else if (s.mode() == 2 && ++s.modeTicks > OhirumeConfig.CRUSH_TICKS.get()) recall(s);
        // Attract and defend cost UPKEEP every 20 sphere ticks, and an unpaid charge recalls the
        // sphere.
        if ((s.mode() == 1 || s.mode() == 3) && s.f_19797_ % 20 == 0 && !pay(p, OhirumeConfig.UPKEEP.get())) recall(s);
        // Gravity runs on even sphere ticks in modes 1 to 3; particles run every 5 ticks, 8 for
        // crush, 1 when idle and 3 otherwise.
        if (s.f_19797_ % 2 == 0 && (s.mode() == 1 || s.mode() == 2 || s.mode() == 3)) gravity(s, p);
        if (s.f_19797_ % 5 == 0) particles(s, true, s.mode() == 2 ? 8 : s.mode() == 0 ? 1 : 3);
    }

    /**
     * An unfired RaiChakraWeaponEntity and the player's own projectiles never count. A living
     * owner is judged by enemy. Without one, a projectile counts only if its velocity points
     * toward the player, a positive dot product.
     */
    static boolean hostileProjectile(LivingEntity p, Projectile pr) {
        if (pr instanceof RaiChakraWeaponEntity w && !w.fired()) return false;
        Entity owner = pr.m_19749_();
        if (owner == p) return false;
        if (owner instanceof LivingEntity e) return enemy(p, e);
        return pr.m_20184_().m_82526_(p.m_20182_().m_82546_(pr.m_20182_())) > 0;
    }

    /**
     * The radius is RADIUS plus 0.4 of the diameter, with that addition capped at 1. At most 96
     * candidates are handled per call, and the early return still closes the FullCounter scope.
     * Defend acts only on hostile projectiles; other modes act on enemies, plus projectiles and
     * ownerless items when includeItems is on.
     */
    static void gravity(OhirumeSphereEntity s, LivingEntity p) {
        try (var ignored = FullCounter.source(p, s)) {
            double r = OhirumeConfig.RADIUS.get() + Math.min(1, s.diameter() * .4);
            Vec3 c = s.m_20191_().m_82399_();
            int processed = 0;
            for (Entity e : s.m_9236_().m_6249_(s, s.m_20191_().m_82400_(r), e -> e instanceof LivingEntity || e instanceof Projectile || e instanceof ItemEntity)) {
                if (processed++ >= 96) return;
            boolean projectile = e instanceof Projectile pr && hostileProjectile(p, pr), living = e instanceof LivingEntity le && canAffect(p, le), item = s.includeItems && e instanceof ItemEntity ie && ie.m_19749_() == null;
            if (!(s.mode() == 3 ? projectile : living || s.includeItems && projectile || item)) continue;
            Vec3 diff = c.m_82546_(e.m_20191_().m_82399_());
            // An entity is touched only if its box meets the radius and a clear block ray runs
            // from it to the centre.
            double d = diff.m_82553_(); if (!AbilityCollision.intersectsSphere(e.m_20191_(), c, r) || !clearRay(e, c)) continue;
            // Projectiles within max(1, 0.65 × diameter) of the centre are discarded instead of
            // pulled.
            if (projectile && d < Math.max(1, s.diameter() * .65)) { e.m_146870_(); continue; }
            // The attribute lowers mass to no less than 0.15, and bosses are scaled by a further
            // 0.15.
            double mass = e instanceof LivingEntity le ? 1 - Math.min(.85, le.m_21133_(Attributes.f_22278_)) : 1;
            boolean boss = e instanceof LivingEntity le && YachihokoJutsus.boss(le); if (boss) mass *= .15;
            // For example, strength 0.1, mass 1 and a target at half the radius gives 0.1 × 1.4 =
            // 0.14. The old velocity keeps 85% (bosses keep all of it). Speed is capped at 1.4 for
            // projectiles, 0.7 in crush and 0.4 otherwise; bosses are capped at max(0.12, their
            // current speed).
            double pull = s.strength() * (1 + .8 * (1 - d / r)) * mass;
            Vec3 v = e.m_20184_().m_82490_(boss ? 1 : .85).m_82549_(diff.m_82541_().m_82490_(pull));
            double max = boss ? Math.max(.12, e.m_20184_().m_82553_()) : projectile ? 1.4 : s.mode() == 2 ? .7 : .4; if (v.m_82553_() > max) v = v.m_82541_().m_82490_(max);
            // AbstractHurtingProjectile targets also get their f_36813_ to f_36815_ fields set to
            // a 0.03-long vector toward the centre.
            e.m_20256_(v); if (e instanceof AbstractHurtingProjectile fireball) { Vec3 a = diff.m_82541_().m_82490_(.03); fireball.f_36813_ = a.f_82479_; fireball.f_36814_ = a.f_82480_; fireball.f_36815_ = a.f_82481_; }
            e.f_19812_ = true; if (e instanceof ServerPlayer sp) sp.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(e));
            // Crush damage hits living targets within max(1.3, diameter) on sphere ticks divisible
            // by 10, which are among the even ticks gravity runs on. A ServerPlayer caster gets
            // the player damage source.
            if (s.mode() == 2 && living && d < Math.max(1.3, s.diameter()) && s.f_19797_ % 10 == 0) e.m_6469_(p instanceof ServerPlayer sp ? s.m_269291_().m_269075_(sp) : s.m_269291_().m_269333_(p), OhirumeConfig.CRUSH_DAMAGE.get().floatValue());
            }
        }
    }

    /**
     * Returns early if the sphere already fails m_213877_. Enemies whose box meets a 5-block
     * sphere and that have a clear ray from the sphere take BURST_DAMAGE and are pushed 0.8 away
     * (0.15 for bosses) plus 0.2 upward, then the sphere is discarded.
     */
    static void detonate(OhirumeSphereEntity s, LivingEntity p) {
        try (var ignored = FullCounter.source(p, s)) {
            if (s.m_213877_()) return;
            Vec3 c = s.m_20182_(); particles(s, false, 32);
            for (var e : s.m_9236_().m_6443_(LivingEntity.class, s.m_20191_().m_82400_(5), e -> canAffect(p, e))) if (AbilityCollision.intersectsSphere(e.m_20191_(), c, 5) && clearRay(s, e.m_20191_().m_82399_())) {
                e.m_6469_(p instanceof ServerPlayer sp ? s.m_269291_().m_269075_(sp) : s.m_269291_().m_269333_(p), OhirumeConfig.BURST_DAMAGE.get().floatValue());
                double knock = YachihokoJutsus.boss(e) ? .15 : .8;
                e.m_20256_(e.m_20182_().m_82546_(c).m_82541_().m_82490_(knock).m_82520_(0, .2, 0)); e.f_19812_ = true;
                if (e instanceof ServerPlayer sp) sp.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(e));
            }
            ((ServerLevel) s.m_9236_()).m_8767_(ParticleTypes.f_123813_, s.m_20185_(), s.m_20186_(), s.m_20189_(), 1, 0, 0, 0, 0);
            s.m_146870_();
        }
    }

    /**
     * Points lie on a spiral at angle age × 0.2 + i × 2.4, at radius max(0.3, 0.6 × diameter),
     * plus 0.7 when inward. Their velocity is 0.1 toward the centre when inward or 0.5 outward.
     */
    private static void particles(OhirumeSphereEntity s, boolean inward, int count) {
        var sl = (ServerLevel) s.m_9236_();
        for (int i = 0; i < count; i++) {
            double a = s.f_19797_ * .2 + i * 2.4;
            Vec3 d = new Vec3(Math.cos(a), Math.sin(a * .7) * .6, Math.sin(a)).m_82490_(Math.max(.3, s.diameter() * .6) + (inward ? .7 : 0));
            Vec3 p = s.m_20191_().m_82399_().m_82549_(d), v = d.m_82541_().m_82490_(inward ? -.1 : .5);
            sl.m_8767_(ParticleTypes.f_123789_, p.f_82479_, p.f_82480_, p.f_82481_, 0, v.f_82479_, v.f_82480_, v.f_82481_, 1);
        }
    }

    /**
     * Holds the player, the gravity flag to restore, the latest clamped input and the tick it
     * arrived.
     */
    private static final class Flight {
        final ServerPlayer player; final boolean oldNoGravity; float sideways, forward; boolean up, down; int inputTick;
        Flight(ServerPlayer p) { player = p; oldNoGravity = p.m_20068_(); inputTick = p.f_19797_; }
    }
    /**
     * Client side defers to OhirumeNetwork, server side to FLIGHTS.
     */
    public static boolean flying(Player p) { return p.m_9236_().f_46443_ ? OhirumeNetwork.clientFlying(p) : FLIGHTS.containsKey(p.m_20148_()); }
    /**
     * Ignored unless flying. Non-finite axes become 0 and others are clamped to [-1, 1].
     */
    public static void input(ServerPlayer p, float sideways, float forward, boolean up, boolean down) { Flight f = FLIGHTS.get(p.m_20148_()); if (f == null) return; f.sideways = Float.isFinite(sideways) ? Mth.m_14036_(sideways, -1, 1) : 0; f.forward = Float.isFinite(forward) ? Mth.m_14036_(forward, -1, 1) : 0; f.up = up; f.down = down; f.inputTick = p.f_19797_; }
    /**
     * Flight ends when no non-detonating sphere remains, the power or move lapses, a movement
     * restriction applies, chakra is missing or at zero, or upkeep every 20 ticks is unpaid.
     */
    static void tickFlight(ServerPlayer p) {
        Flight f = FLIGHTS.get(p.m_20148_()); if (f == null) return;
        var spheres = spheres(p).stream().filter(s -> s.mode() != 4).toList();
        if (spheres.isEmpty() || !active(p) || !MangekyoEyes.allowed(p, POWER, Move.FLIGHT.id) || p.m_20159_() || p.m_20069_() || p.m_20077_() || p.m_150110_().f_35935_ || p.m_21255_() || NeuralDisruption.paralyzed(p) || KokuyoCrystallization.immobilized(p) || NormalChakra.get(p) == null || NormalChakra.get(p).get() <= 0 || (p.f_19797_ % 20 == 0 && !pay(p, OhirumeConfig.FLIGHT_UPKEEP.get()))) { stopFlight(p); return; }
        // Input not refreshed for over 10 ticks is zeroed, so movement stops if updates cease.
        if (p.f_19797_ - f.inputTick > 10) { f.sideways = 0; f.forward = 0; f.up = false; f.down = false; }
        // Input is rotated by yaw; forward 1 at yaw 90 degrees gives (−1, 0, 0). Diagonal input is
        // scaled back to length 1.
        double yaw = Math.toRadians(p.m_146908_()); Vec3 dir = new Vec3(f.sideways * Math.cos(yaw) - f.forward * Math.sin(yaw), 0, f.forward * Math.cos(yaw) + f.sideways * Math.sin(yaw)); if (dir.m_82553_() > 1) dir = dir.m_82541_();
        // Half the old velocity plus 0.22 × direction, with ±0.15 vertical; with no vertical key
        // the vertical part is zeroed so the player hovers. Total speed is capped at 0.6.
        Vec3 v = p.m_20184_().m_82490_(.5).m_82549_(dir.m_82490_(.22)).m_82520_(0, (f.up ? .15 : 0) - (f.down ? .15 : 0), 0); if (!f.up && !f.down) v = new Vec3(v.f_82479_, 0, v.f_82481_); if (v.m_82553_() > .6) v = v.m_82541_().m_82490_(.6);
        p.m_20242_(true); p.m_20256_(v); p.m_183634_(); p.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(p));
    }
    /**
     * Does nothing if not flying; otherwise restores the saved gravity flag and tells the client
     * that flight ended.
     */
    static void stopFlight(ServerPlayer p) { Flight f = FLIGHTS.remove(p.m_20148_()); if (f == null) return; p.m_20242_(f.oldNoGravity); p.m_183634_(); OhirumeNetwork.sync(p, false); }
    /**
     * After spheres in the current level, any in the stored map are discarded too, which also
     * catches ones in other levels. Copies are iterated so the maps can change during discarding.
     */
    static void clear(ServerPlayer p) { stopFlight(p); for (var s : List.copyOf(spheres(p))) s.m_146870_(); var stale = SPHERES.remove(p.m_20148_()); if (stale != null) for (var s : List.copyOf(stale.values())) s.m_146870_(); SELECTED.remove(p.m_20148_()); PRESSED.remove(p.m_20148_()); }
    @SubscribeEvent public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    /**
     * Clears the original player's state, not the new copy's.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone e) { if (e.getOriginal() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void leave(EntityLeaveLevelEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    /**
     * Ends every flight and discards every sphere before emptying the shared maps.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent e) { for (Flight f : List.copyOf(FLIGHTS.values())) stopFlight(f.player); for (var m : List.copyOf(SPHERES.values())) for (var s : List.copyOf(m.values())) s.m_146870_(); SPHERES.clear(); SELECTED.clear(); PRESSED.clear(); }
}
