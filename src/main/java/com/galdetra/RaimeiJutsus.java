/*
 * Runs six lightning techniques on the server. A per-player tick watches ability toggles and casts
 * a move when its toggle turns on. A cast checks cooldown, chakra and aim, then either strikes at
 * once, records an Affliction or Armor, or queues a multi-tick Cast. The level tick advances
 * afflictions (periodic damage, binding slow), armors (chakra upkeep and visuals) and queued casts
 * (chain hops, spear flight, judgment storm), and drops entries that expire or become invalid. The
 * static maps are shared by all levels, so each tick only touches entries whose level matches, and
 * logout, dimension change and server stop purge them.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.energybar.EnergyBar;

/** Raiden lightning authority; never adds native Minecraft thunder/fire. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class RaimeiJutsus {
    /**
     * Its path is also the power name passed to JutsuMastery.strength when scaling damage.
     */
    public static final ResourceLocation POWER = new ResourceLocation("galdetra", "baru_mangekyo_sharingan");
    private static final ResourceLocation OBITO = new ResourceLocation("galdetra", "obito_mangekyo_sharingan");
    /**
     * A fixed modifier id lets endArmor remove exactly the speed bonus that cast added, even on a
     * later tick.
     */
    private static final UUID ARMOR_SPEED = UUID.fromString("36ab457a-c743-4f5e-b36c-c36bd4f843d9");
    /**
     * Packed RGB colour passed to every visual and pulse sent from here.
     */
    public static final int LIGHTNING_COLOR = 0x913DDB;

    /**
     * Each id is the ability key checked with SharinganEvents and MangekyoEyes, the suffix of the
     * cooldown tag, and the mastery key.
     */
    public enum Move {
        RAIMEI("raimei"),
        CHAIN("raiden_chain_lightning"),
        BINDING("raiden_thunder_binding"),
        ARMOR("raiden_lightning_armor"),
        SPEAR("raiden_thunder_spear"),
        JUDGMENT("raijin_no_sabaki");
        public final String id;
        Move(String id) { this.id = id; }
        /**
         * The switch is exhaustive, so a new Move with no tuning case fails to compile rather than
         * returning null.
         */
        RaimeiConfig.Technique config() {
            return switch (this) {
                case RAIMEI -> RaimeiConfig.RAIMEI; case CHAIN -> RaimeiConfig.CHAIN; case BINDING -> RaimeiConfig.BINDING;
                case ARMOR -> RaimeiConfig.ARMOR; case SPEAR -> RaimeiConfig.SPEAR; case JUDGMENT -> RaimeiConfig.JUDGMENT;
            };
        }
    }

    /**
     * True only for CHAIN, BINDING, ARMOR and SPEAR: "raimei", "raijin_no_sabaki" and any unknown
     * id give false.
     */
    public static boolean isDominion(String id) {
        return Arrays.stream(Move.values()).anyMatch(move -> move != Move.RAIMEI && move != Move.JUDGMENT && move.id.equals(id));
    }

    /**
     * One record per target UUID. The first periodic hit lands 20 ticks after creation, and a
     * bindingUntil of 0 means the target is not bound.
     */
    static final class Affliction {
        final LivingEntity owner, target; final ServerLevel level; final int key = nextKey++; long expires, nextHit, bindingUntil; Vec3 anchor;
        Affliction(LivingEntity owner, LivingEntity target, int duration) {
            this.owner = owner; this.target = target; this.level = (ServerLevel) owner.level(); expires = level.getGameTime() + duration;
            nextHit = level.getGameTime() + 20;
        }
    }
    /**
     * contacts maps each attacker UUID to the game tick when that attacker may be shocked again.
     * The first upkeep is charged 20 ticks after casting.
     */
    static final class Armor {
        final LivingEntity owner; final ServerLevel level; final long expires; long nextPay; final Map<UUID, Long> contacts = new HashMap<>();
        Armor(LivingEntity owner) { this.owner = owner; level = (ServerLevel) owner.level(); expires = level.getGameTime() + RaimeiConfig.ARMOR.duration().get(); nextPay = level.getGameTime() + 20; }
    }
    /**
     * origin stays fixed as the storm centre and the spear's range anchor, while position moves
     * with chain hops and spear flight. direction is taken once from the look angle. hit is the
     * chain's visited set, victims is the storm's cached list, and key is the steady visual id.
     */
    static final class Cast {
        final LivingEntity owner; final ServerLevel level; final Move move; final Vec3 origin; Vec3 position, direction; final int key = nextKey++, duration; int age; final Set<UUID> hit = new HashSet<>(); final List<LivingEntity> victims = new ArrayList<>(); LivingEntity last;
        Cast(LivingEntity owner, Move move, Vec3 origin) { this.owner=owner; level=(ServerLevel) owner.level(); this.move=move; this.origin=origin; position=origin; direction=owner.getLookAngle(); duration=move.config().duration().get(); }
    }
    /**
     * PRESSED holds the moves seen enabled on the previous tick, which is what makes input fire
     * once per press.
     */
    private static final Map<UUID, Affliction> AFFLICTIONS = new HashMap<>(); private static final Map<UUID, Armor> ARMORS = new HashMap<>(); private static final List<Cast> CASTS = new ArrayList<>(); private static final Map<UUID, Set<Move>> PRESSED = new HashMap<>();
    /**
     * One counter feeds Affliction and Cast keys and every bolt's visual id. It is never reset
     * while the server runs.
     */
    private static int nextKey = 2_000_000;
    /**
     * An armor left in another level, or past its expiry, reads false here even before the level
     * tick removes it.
     */
    static boolean chakraMistActive(Player player) { Armor armor = ARMORS.get(player.getUUID()); return armor != null && armor.owner == player && armor.level == player.level() && armor.expires > player.level().getGameTime(); }
    private RaimeiJutsus(){}

    static boolean valid(LivingEntity entity) { return entity.isAlive() && !entity.isRemoved() && !entity.isSpectator(); }
    /**
     * Every damage and targeting path here passes through this check, so one extra immunity added
     * here applies to all six moves.
     */
    static boolean enemy(LivingEntity owner, LivingEntity target) {
        return valid(owner) && valid(target) && owner.level() == target.level() && !MangekyoAfflictions.isAbsorbing(target)
                && CanonExpansionEvents.enemy(owner, target) && !target.isInvulnerableTo(owner.damageSources().indirectMagic(owner, owner))
                && !TenTailsMadaraEntity.blocksNinjutsu(target, owner) && !(target instanceof Player player
                && SharinganEvents.isAbilityEnabled(player, OBITO, "kamui_intangibility"));
    }
    /**
     * Returns false, and adds no disruption, when the target is no longer an enemy or hurt rejects
     * the damage. Stacks therefore land only on a hit that actually dealt damage.
     */
    static boolean hit(LivingEntity owner, LivingEntity target, Move move, double amount, int stacks) {
        if (!enemy(owner, target)) return false;
        DamageSource source = JutsuDamage.typed(owner.damageSources().indirectMagic(owner, owner), AbilityVisualProfile.Family.LIGHTNING);
        if (!target.hurt(source, JutsuMastery.strength(owner, POWER.getPath(), move.id, (float) amount))) return false;
        NeuralDisruption.apply(owner, target, stacks); return true;
    }
    /**
     * Each target has at most one affliction. A live one from another caster blocks this one, and
     * a caster is capped at 24 targets, a cap checked only when the target has no entry. A reapply
     * by the same caster never shortens it: with an expiry of 300, now 200 and duration 60, it
     * stays 300. Binding always resets bindingUntil to now plus duration and re-anchors.
     */
    static boolean afflict(LivingEntity owner, LivingEntity target, boolean binding) {
        if (!enemy(owner, target)) return false; long now = owner.level().getGameTime(); Affliction old = AFFLICTIONS.get(target.getUUID());
        if (old != null && old.owner != owner && valid(old.owner) && old.owner.level() == old.level && old.expires > now) return false;
        if (old == null && AFFLICTIONS.values().stream().filter(a -> a.owner == owner).count() >= 24) return false;
        int duration = (binding ? RaimeiConfig.BINDING : RaimeiConfig.RAIMEI).duration().get();
        if (old == null || old.owner != owner) { old = new Affliction(owner, target, duration); AFFLICTIONS.put(target.getUUID(), old); }
        old.expires = Math.max(old.expires, now + duration);
        if (binding) { old.bindingUntil = now + duration; old.anchor = target.position(); }
        return true;
    }

    @SubscribeEvent
    public static void input(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, after the player's own update, and only on the server.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // A dead, removed or spectating player loses all afflictions, casts, armor and pressed
        // state at once.
        if (!valid(player)) { clear(player); return; }
        Set<Move> pressed = PRESSED.computeIfAbsent(player.getUUID(), ignored -> EnumSet.noneOf(Move.class));
        for (Move move : Move.values()) {
            boolean down = SharinganEvents.isAbilityEnabled(player, POWER, move.id) && MangekyoEyes.allowed(player, POWER, move.id);
            // Edge trigger: a toggle held on from tick 1 to tick 5 casts only on tick 1, and the
            // move is removed from the set as soon as it turns off, so the next enable casts
            // again.
            if (down && pressed.add(move)) cast(player, move); if (!down) pressed.remove(move);
        }
    }
    /**
     * Every gate runs before chakra is spent or the cooldown is written, so a refused cast costs
     * nothing. The cooldown is an absolute game time stored in the owner's persistent data.
     */
    static boolean cast(LivingEntity owner, Move move) {
        if (!valid(owner) || NeuralDisruption.paralyzed(owner) || !MangekyoEyes.allowed(owner, POWER, move.id) || owner instanceof Player p && CombatGuard.preventsAttacks(p)) return false;
        long now = owner.level().getGameTime(); RaimeiConfig.Technique cfg = move.config();
        CompoundTag data = owner.getPersistentData();
        if (data.getLong("galdetra:raimei_ready_" + move.id) > now) return fail(owner, "This lightning technique is recovering.");
        EnergyBar chakra = NormalChakra.get(owner); if (chakra == null || chakra.get() < cfg.cost().get()) return fail(owner, "Not enough chakra.");
        // Only CHAIN with a target, SPEAR and JUDGMENT queue Casts, but with four queued every
        // move, armor included, is refused without a message.
        if (CASTS.stream().filter(cast -> cast.owner == owner).count() >= 4) return false;
        LivingEntity target = null; Vec3 origin = owner.getEyePosition();
        if (move == Move.RAIMEI || move == Move.CHAIN || move == Move.BINDING) {
            // A targeted move drops an aimed entity that is not an enemy. Players may still cast
            // without a target, while other casters give up.
            target = UchihaBossActions.aimed(owner, cfg.range().get()); if (target != null && !enemy(owner, target)) target = null;
            if (target == null && !(owner instanceof Player)) return false;
        }
        // Checked early so chakra is not spent on a target another caster already holds; afflict
        // repeats the check later.
        if (target != null && (move == Move.RAIMEI || move == Move.BINDING)) { Affliction old = AFFLICTIONS.get(target.getUUID()); if (old != null && old.owner != owner && valid(old.owner) && old.expires > now) return fail(owner, "Another caster's Raimei is already active on that target."); }
        if (move == Move.JUDGMENT) {
            // Judgment needs the top face of a block within range; the storm origin sits 0.05
            // above that surface.
            BlockHitResult ray = owner.level().clip(new ClipContext(origin, origin.add(owner.getLookAngle().scale(cfg.range().get())), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            if (ray.getType() == HitResult.Type.MISS || ray.getDirection() != Direction.UP) return fail(owner, "Aim at ground for Judgment.");
            origin = ray.getLocation().add(0, 0.05, 0);
        }
        chakra.set(chakra.get() - cfg.cost().get()); data.putLong("galdetra:raimei_ready_" + move.id, now + cfg.cooldown().get());
        switch (move) {
            // The affliction is applied only if the opening hit landed. The bolt is drawn either
            // way, to the target or to the aimed point.
            case RAIMEI, BINDING -> { if (target != null && hit(owner, target, move, cfg.damage().get(), 1)) afflict(owner, target, move == Move.BINDING); bolt(owner, owner.getEyePosition(), JutsuAim.targetOrPoint(owner, target, cfg.range().get()), 0.07); }
            // Without a target the chain is a single cosmetic bolt. With one, the first hop is
            // checked again inside update.
            case CHAIN -> { if (target == null) { bolt(owner, origin, JutsuAim.point(owner, cfg.range().get()), 0.09); break; } Cast cast = new Cast(owner, move, origin); cast.last = target; CASTS.add(cast); }
            // A player's armor only stores the record and refreshes stats. Other casters end any
            // earlier armor first, removing its modifier, before adding the speed multiplier.
            case ARMOR -> { if (owner instanceof Player player) { ARMORS.put(owner.getUUID(), new Armor(owner)); TransformationStats.refresh(player); break; } endArmor(owner.getUUID()); ARMORS.put(owner.getUUID(), new Armor(owner)); AttributeInstance speed = owner.getAttribute(Attributes.MOVEMENT_SPEED); if (speed != null) speed.addTransientModifier(new AttributeModifier(ARMOR_SPEED, "Raiden Lightning Armor", RaimeiConfig.ARMOR_SPEED.get(), AttributeModifier.Operation.MULTIPLY_TOTAL)); }
            case SPEAR, JUDGMENT -> CASTS.add(new Cast(owner, move, origin));
        }
        // Mastery is credited only after a cast passed every gate.
        JutsuMastery.activePerformed(owner, move.id); return true;
    }
    /**
     * Always returns false, so a caller can return it directly; only server players see the
     * action-bar text.
     */
    private static boolean fail(LivingEntity owner, String message) { if (owner instanceof ServerPlayer player) player.displayClientMessage(Component.literal(message), true); return false; }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        tickEffects(level);
    }

    /**
     * Afflictions are processed first, then armors, then casts. An affliction is removed with a
     * pulse once it expires, once its owner can no longer target it, or once the owner changes
     * level. Periodic damage fires every 20 ticks and uses binding damage while bound, otherwise
     * PERIODIC.
     */
    static void tickEffects(ServerLevel level) {
        long now = level.getGameTime(); Iterator<Affliction> afflictions = AFFLICTIONS.values().iterator();
        while (afflictions.hasNext()) { Affliction a = afflictions.next(); if (a.level != level) continue;
            if (now >= a.expires || !enemy(a.owner, a.target) || a.owner.level() != level) { pulse(a.target, a.target.getBoundingBox().getCenter(), 0.65); afflictions.remove(); continue; }
            if (now >= a.nextHit) { a.nextHit = now + 20; hit(a.owner, a.target, now < a.bindingUntil ? Move.BINDING : Move.RAIMEI, now < a.bindingUntil ? RaimeiConfig.BINDING.damage().get() : RaimeiConfig.PERIODIC.get(), 1); }
            // The slowness lasts 6 ticks and is renewed every tick, so it lapses within 6 ticks
            // after binding ends. Mobs also have their pathing stopped. The binding visual is sent
            // every fourth tick under the target's entity id.
            if (now < a.bindingUntil) { MangekyoAfflictions.applyEffect(a.target, new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 6, 4, false, false, false)); if (a.target instanceof Mob mob) mob.getNavigation().stop(); if (now % 4 == 0) visual(a.target, JutsuVisuals.Shape.RAIMEI_BINDING, a.target.getBoundingBox().getCenter(), a.target.getBoundingBox().getCenter(), Math.max(0.5, a.target.getBbHeight() * 0.5), a.target.getId()); } }
        // Iterates a copy of the keys because endArmor removes from ARMORS inside the loop.
        for (UUID id : new ArrayList<>(ARMORS.keySet())) { Armor armor = ARMORS.get(id); if (armor.level != level) continue;
            if (!valid(armor.owner) || armor.owner.level() != level || now >= armor.expires || !MangekyoEyes.allowed(armor.owner, POWER, Move.ARMOR.id)) { endArmor(id); continue; }
            // Upkeep is charged once per 20 ticks; chakra below the upkeep ends the armor rather
            // than draining it to zero.
            if (now >= armor.nextPay) { armor.nextPay = now + 20; EnergyBar chakra = NormalChakra.get(armor.owner); int upkeep = RaimeiConfig.ARMOR_UPKEEP.get(); if (chakra == null || chakra.get() < upkeep) { endArmor(id); continue; } chakra.set(chakra.get() - upkeep); }
            if (now % 4 == 0) visual(armor.owner, JutsuVisuals.Shape.RAIMEI_ARMOR, armor.owner.getBoundingBox().getCenter(), armor.owner.getBoundingBox().getCenter(), armor.owner.getBbHeight() * 0.5, armor.owner.getId());
        }
        // Casts in other levels are kept untouched; a cast here is removed when update returns
        // false.
        CASTS.removeIf(cast -> cast.level == level && !update(cast));
    }
    /**
     * Returns whether the cast continues. The FullCounter scope stays open for the whole step and
     * closes on every return. age is incremented before the move branches, so the first update
     * sees age 1.
     */
    private static boolean update(Cast cast) { try (var scope = FullCounter.source(cast.owner, cast)) {
        if (!valid(cast.owner) || cast.owner.level() != cast.level || !cast.level.isLoaded(BlockPos.containing(cast.position))) return false; cast.age++;
        // Hops on ages 1, 5, 9 and so on. The first hop requires the original target to still be
        // an enemy, visible and in range. Later hops take the nearest unvisited enemy around the
        // last position. A target counts as visited even if the hit fails, and with CHAIN_TARGETS
        // of 3 the chain ends after age 9.
        if (cast.move == Move.CHAIN) { if (cast.age % 4 != 1) return true; LivingEntity next = cast.last; if (cast.hit.isEmpty()) { if (next == null || !enemy(cast.owner, next) || !cast.owner.hasLineOfSight(next) || cast.owner.distanceToSqr(next) > cast.move.config().range().get() * cast.move.config().range().get()) return false; } else next = nearby(cast.owner, cast.position, RaimeiConfig.CHAIN_RANGE.get()).stream().filter(e -> !cast.hit.contains(e.getUUID())).findFirst().orElse(null); if (next == null) return false; cast.hit.add(next.getUUID()); bolt(cast.owner, cast.position, next.getBoundingBox().getCenter(), 0.09); hit(cast.owner, next, cast.move, cast.move.config().damage().get(), 1); cast.position = next.getBoundingBox().getCenter(); cast.last = next; return cast.hit.size() < RaimeiConfig.CHAIN_TARGETS.get(); }
        // The spear advances 1.8 blocks per tick along its fixed direction. Block sweeps are
        // shifted 0.7 forward, and the entity capsule runs from 1.3 behind to 0.7 past the new
        // end. The nearest enemy in clear sight is hit with 3 stacks, which ends the flight, as
        // does a wall. With a range of 30 the spear stops after 17 steps, about 30.6 blocks.
        if (cast.move == Move.SPEAR) { Vec3 attemptedEnd = cast.position.add(cast.direction.scale(1.8)); Vec3 past = cast.direction.scale(0.7); BlockHitResult wall = AbilityCollision.sweepBlock(cast.level, cast.owner, cast.position.add(past), attemptedEnd.add(past), 0.35); Vec3 end = wall.getType() == HitResult.Type.MISS ? attemptedEnd : wall.getLocation().subtract(past); Vec3 head = cast.position.subtract(cast.direction.scale(1.3)), tail = end.add(past); LivingEntity victim = cast.level.getEntitiesOfClass(LivingEntity.class, new AABB(head, tail).inflate(0.35), e -> enemy(cast.owner, e) && AbilityCollision.intersectsCapsule(e.getBoundingBox(), head, tail, 0.35) && clear(cast.owner, cast.position, e.getBoundingBox().getCenter())).stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(cast.position))).orElse(null); visual(cast.owner, JutsuVisuals.Shape.RAIMEI_SPEAR, cast.position, end, 0.13, cast.key); if (victim != null) { hit(cast.owner, victim, cast.move, cast.move.config().damage().get(), 3); pulse(cast.owner, victim.getBoundingBox().getCenter(), 1); return false; } if (wall.getType() != HitResult.Type.MISS) { pulse(cast.owner, end, 0.65); return false; } cast.position = end; return cast.age < cast.duration && cast.position.distanceToSqr(cast.origin) < cast.move.config().range().get() * cast.move.config().range().get(); }
        return storm(cast); } }
    /**
     * p is the fraction of the duration elapsed. Victims are refreshed on ages 1, 6, 11 and so on,
     * limited to the 16 nearest.
     */
    private static boolean storm(Cast cast) { double p = (double) cast.age / cast.duration, radius = RaimeiConfig.RADIUS.get(); if (cast.age % 5 == 1) { cast.victims.clear(); cast.victims.addAll(nearby(cast.owner, cast.origin, radius)); }
        // The cloud floats 7 above the origin and grows over the first fifth of the storm: with a
        // radius of 8 at p 0.1 it is drawn at 4.
        if (cast.age % 4 == 1) visual(cast.owner, JutsuVisuals.Shape.RAIMEI_CLOUD, cast.origin.add(0, 7, 0), cast.origin.add(0, 7, 0), radius * Math.min(1, p / 0.2), cast.key);
        // Below 0.2, small bolts mark the victims every 12 ticks and do no damage. From 0.2 to
        // 0.9, every 20 ticks each victim in clear sight of the origin is struck, with 2 stacks
        // from p 0.6, and arcs link consecutive victims that can see each other. After 0.9 nothing
        // happens until the finale.
        if (p < 0.2) { if (cast.age % 12 == 1) for (LivingEntity victim : cast.victims) bolt(cast.owner, victim.position().add(0.2, 0.2, 0), victim.position().add(-0.2, 0.6, 0), 0.025); }
        else if (p < 0.9) { if (cast.age % 20 == 0) { LivingEntity prev = null; for (LivingEntity victim : cast.victims) { if (!enemy(cast.owner, victim) || !clear(cast.owner, cast.origin.add(0, 1, 0), victim.getEyePosition())) continue; hit(cast.owner, victim, Move.JUDGMENT, RaimeiConfig.BARRAGE.get(), p >= 0.6 ? 2 : 1); bolt(cast.owner, victim.position().add(0, 7, 0), victim.getBoundingBox().getCenter(), p >= 0.6 ? 0.14 : 0.09); if (prev != null && clear(cast.owner, prev.getEyePosition(), victim.getEyePosition())) bolt(cast.owner, prev.getBoundingBox().getCenter(), victim.getBoundingBox().getCenter(), 0.05); prev = victim; } } }
        // The finale takes a fresh victim list. Each victim's stacks are read before its hit adds
        // one more: a base of 20, 3 stacks and a BONUS of 4 give 32.
        if (cast.age >= cast.duration) { for (LivingEntity victim : nearby(cast.owner, cast.origin, radius)) hit(cast.owner, victim, Move.JUDGMENT, RaimeiConfig.JUDGMENT.damage().get() + NeuralDisruption.stacks(victim) * (double) RaimeiConfig.BONUS.get(), 1); bolt(cast.owner, cast.origin.add(0, 14, 0), cast.origin, 0.4); pulse(cast.owner, cast.origin.add(0, 1, 0), radius); JutsuVisuals.send(cast.owner, JutsuVisuals.Shape.RAIMEI_CLOUD, cast.origin.add(0, 7, 0), cast.origin.add(0, 7, 0), LIGHTNING_COLOR, radius, 20); return false; }
        return true; }
    /**
     * Lowest priority, so the check sees the amount after other listeners have changed it; zero or
     * negative damage is ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void contact(LivingDamageEvent event) {
        if (event.getEntity().level().isClientSide || event.getAmount() <= 0) return;
        Armor armor = ARMORS.get(event.getEntity().getUUID()); if (armor == null) return;
        // Only a living attacker striking directly with a melee damage type inside armor range
        // qualifies; projectiles fail because the direct entity differs from the source.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker) || event.getSource().getDirectEntity() != attacker || !enemy(armor.owner, attacker) || attacker.distanceToSqr(armor.owner) > RaimeiConfig.ARMOR.range().get() * (double) RaimeiConfig.ARMOR.range().get()
                || !(event.getSource().is(DamageTypes.MOB_ATTACK) || event.getSource().is(DamageTypes.PLAYER_ATTACK) || event.getSource().is(DamageTypes.MOB_ATTACK_NO_AGGRO))) return;
        // Each attacker can be shocked at most once per 20 ticks.
        long now = armor.level.getGameTime(); if (armor.contacts.getOrDefault(attacker.getUUID(), 0L) > now) return; armor.contacts.put(attacker.getUUID(), now + 20);
        hit(armor.owner, attacker, Move.ARMOR, RaimeiConfig.ARMOR.damage().get(), 1); bolt(armor.owner, armor.owner.getBoundingBox().getCenter(), attacker.getBoundingBox().getCenter(), 0.1);
    }
    /**
     * Both checks test map presence only, so an expired entry still counts until the next level
     * tick removes it.
     */
    static boolean armored(LivingEntity entity) { return ARMORS.containsKey(entity.getUUID()); }
    static boolean afflicted(LivingEntity entity) { return AFFLICTIONS.containsKey(entity.getUUID()); }
    /**
     * Does nothing when no armor is stored. Otherwise it removes the speed modifier by its fixed
     * id, refreshes player stats and sends a closing pulse.
     */
    private static void endArmor(UUID id) { Armor armor = ARMORS.remove(id); if (armor == null) return; AttributeInstance speed = armor.owner.getAttribute(Attributes.MOVEMENT_SPEED); if (speed != null) speed.removeModifier(ARMOR_SPEED); if (armor.owner instanceof Player player) TransformationStats.refresh(player); pulse(armor.owner, armor.owner.getBoundingBox().getCenter(), 0.7); }
    /** Removes another caster's Raimei affliction and neural disruption from the target; returns whether anything was cleared. */
    static boolean clearEffectsOn(LivingEntity target) { Affliction affliction = AFFLICTIONS.get(target.getUUID()); boolean changed = affliction != null && affliction.target == target && affliction.owner != target; if (changed) AFFLICTIONS.remove(target.getUUID()); var disruption = GaldeTra.NEURAL_DISRUPTION.get(); boolean legacy = target.hasEffect(disruption); changed |= target.removeEffect(disruption); if (legacy) changed |= target.removeEffect(GaldeTra.NEURAL_PARALYSIS.get()); return changed; }
    /**
     * Purges afflictions the entity owns or suffers, its queued casts, its armor and its press
     * state.
     */
    static void clear(LivingEntity entity) { AFFLICTIONS.values().removeIf(a -> a.owner == entity || a.target == entity); CASTS.removeIf(c -> c.owner == entity); endArmor(entity.getUUID()); PRESSED.remove(entity.getUUID()); }
    /**
     * Enemies whose box meets the sphere and whose eyes are in clear sight from 0.3 above the
     * centre, nearest first, capped at 16.
     */
    private static List<LivingEntity> nearby(LivingEntity owner, Vec3 center, double radius) { return owner.level().getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius), e -> enemy(owner, e) && AbilityCollision.intersectsSphere(e.getBoundingBox(), center, radius) && clear(owner, center.add(0, 0.3, 0), e.getEyePosition())).stream().sorted(Comparator.comparingDouble(e -> e.distanceToSqr(center))).limit(16).toList(); }
    /**
     * Only block colliders stop the ray; fluids and entities are ignored.
     */
    private static boolean clear(LivingEntity owner, Vec3 start, Vec3 end) { return owner.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).getType() == HitResult.Type.MISS; }
    /**
     * A steady visual keyed by id, so repeat sends with the same id update one shape rather than
     * stacking.
     */
    private static void visual(LivingEntity viewer, JutsuVisuals.Shape shape, Vec3 start, Vec3 end, double size, int id) { JutsuVisuals.steady(viewer, shape, start, end, LIGHTNING_COLOR, size, id); }
    /**
     * Each bolt draws a fresh id so simultaneous bolts never replace one another.
     */
    static void bolt(LivingEntity owner, Vec3 start, Vec3 end, double size) { visual(owner, JutsuVisuals.Shape.RAIMEI_BOLT, start, end, size, nextKey++); }
    /**
     * Skipped on the client side.
     */
    static void pulse(LivingEntity owner, Vec3 center, double size) { if (!owner.level().isClientSide) JutsuVisuals.send(owner, JutsuVisuals.Shape.RAIMEI_PULSE, center, center, LIGHTNING_COLOR, size, 12); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity()); }

    /**
     * Records hold the old level, so a dimension change discards them rather than leaving them to
     * mismatch.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { clear(event.getEntity()); }
    /**
     * Armors are ended one by one so that speed modifiers and player stats are restored; cooldown
     * tags in persistent data remain.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) { for (UUID id : new ArrayList<>(ARMORS.keySet())) endArmor(id); AFFLICTIONS.clear(); CASTS.clear(); PRESSED.clear(); }
}
