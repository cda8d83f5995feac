/*
 * Runs elemental Rasenshuriken casts on the server, from the tick a player's ability becomes
 * enabled until the projectile expires or its lingering field ends. Player ticks spot the first
 * tick each move is enabled and call cast, which checks unlocks, cooldown, limits and chakra
 * before queueing a Cast in PENDING. Each level tick merges PENDING into ACTIVE and steps that
 * level's casts through three phases: charging at the hand, flying while sweeping for walls,
 * captures and enemies, and then impact followed by a field that runs every tick. ACTIVE, PENDING
 * and PRESSED are static state shared by all levels, and they are pruned on logout, dimension
 * change, level unload and server stop.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

/** Elemental Rasenshuriken casting, flight and lingering field effects. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class ElementalRasenshurikenEvents {
    /**
     * CHARGE_TICKS is how many ticks a cast stays at the hand before it launches. Both limits
     * count casts in ACTIVE and PENDING together, including casts whose field is still lingering.
     */
    public static final int CHARGE_TICKS = 12, MAX_CASTS_PER_OWNER = 4, MAX_CASTS_PER_LEVEL = 96;
    /**
     * RANGE is compared against the squared distance from the launch origin. IMPACT_RADIUS sizes
     * the burst and most fields.
     */
    public static final double RANGE = 48.0, IMPACT_RADIUS = 4.0;
    /**
     * Mutable state of one cast. owner is replaced when the cast is captured, and original then
     * keeps the first caster for damage scaling. key comes from a shared counter so each cast gets
     * its own visual slots. struck keeps the UUIDs hurt by the impact, so chain lightning skips
     * them and the STEEL and SWIFT fields keep hitting them.
     */
    static final class Cast {
        LivingEntity owner, original; final ServerLevel level; final ElementalRasenshuriken move; final int key = nextVisualKey++;
        final Set<UUID> struck = new HashSet<>(); Vec3 pos, origin, velocity; int age, fieldAge; float scale = 1f; boolean impacted, reflected;
        Cast(LivingEntity owner, ElementalRasenshuriken move) {
            // The cast to ServerLevel holds because cast only builds a Cast after its instanceof
            // ServerLevel check.
            this.owner = owner; this.move = move; this.level = (ServerLevel) owner.m_9236_(); pos = origin = hand(owner);
            // The start velocity is the owner's m_20154_ vector put through m_82541_ and m_82490_
            // with factor 3.6 for SWIFT and 1.8 for every other move. step repeats this on every
            // charge tick.
            velocity = owner.m_20154_().m_82541_().m_82490_(move == ElementalRasenshuriken.SWIFT ? 3.6 : 1.8);
        }
    }
    /**
     * New and recaptured casts wait in PENDING until the next level tick merges them, so step
     * never adds to ACTIVE while removeIf is walking it. PRESSED holds, per player UUID, the moves
     * that were enabled on the previous tick.
     */
    private static final List<Cast> ACTIVE = new ArrayList<>(), PENDING = new ArrayList<>(); private static final Map<UUID, Set<ElementalRasenshuriken>> PRESSED = new HashMap<>();
    private static int nextVisualKey = 100663296; private ElementalRasenshurikenEvents() {}

    /**
     * A missing chakra holder or a missing ability both give false.
     */
    static boolean unlocked(LivingEntity owner, String id) {
        IPowerHolder holder = FiftyJutsuEvents.holder(owner, "chakra"); AbilityInstance ability = holder == null ? null : holder.getAbilities().get(id); return ability != null && ability.isUnlocked();
    }
    /**
     * The stored value is the game time at which this move may be cast again.
     */
    static String cooldownKey(ElementalRasenshuriken move) { return "galdetra:elemental_cooldown_" + move.id; }
    @SubscribeEvent public static void input(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer owner)) return;
        // Drops all of the player's casts and pressed state before any input is read.
        if (!owner.m_6084_() || owner.m_5833_()) { clear(owner); return; }
        Set<ElementalRasenshuriken> pressed = PRESSED.computeIfAbsent(owner.m_20148_(), ignored -> EnumSet.noneOf(ElementalRasenshuriken.class));
        IPowerHolder holder = FiftyJutsuEvents.holder(owner, "chakra");
        for (ElementalRasenshuriken move : ElementalRasenshuriken.values()) {
            AbilityInstance ability = holder == null ? null : holder.getAbilities().get(move.id);
            boolean down = ability != null && ability.isUnlocked() && ability.isEnabled();
            // pressed.add is true only on the first enabled tick, so an ability held enabled over
            // ticks 1 to 5 casts once, at tick 1. A failed cast still marks the move as pressed,
            // so it is not retried until the ability is disabled and enabled again.
            if (down && pressed.add(move)) cast(owner, move);
            if (!down) pressed.remove(move);
        }
    }
    /**
     * Each failed check returns false before chakra, cooldown or the lists are touched.
     */
    static boolean cast(LivingEntity owner, ElementalRasenshuriken move) {
        if (!(owner.m_9236_() instanceof ServerLevel level) || !owner.m_6084_() || owner.m_5833_() || !unlocked(owner, move.id)
                || !unlocked(owner, move.release) || !unlocked(owner, "rasenshuriken")) return false;
        if (move == ElementalRasenshuriken.DRAGON_BLAZE && !hasDragonPower(owner)) return false;
        // With a stored value of 1200, this blocks while the time is below 1200 and allows the
        // cast at 1200.
        if (owner.getPersistentData().m_128454_(cooldownKey(move)) > level.m_46467_()) return false;
        // Counts this level's casts and the owner's casts across both lists.
        long owned = 0, inLevel = 0; for (List<Cast> list : List.of(ACTIVE, PENDING)) for (Cast c : list) {
            if (c.level == level) inLevel++;
            // Any of the owner's casts that is still charging blocks every move at once, not only
            // the same one.
            if (c.owner == owner) { owned++; if (!c.impacted && c.age <= CHARGE_TICKS) return false; }
        }
        // For example, four owned casts still flying or lingering block a fifth.
        if (owned >= MAX_CASTS_PER_OWNER || inLevel >= MAX_CASTS_PER_LEVEL) return false;
        EnergyBar chakra = NormalChakra.get(owner); int cost = JutsuMastery.cost(owner, "chakra", move.id, move.cost);
        // Availability comes from YachihokoJutsus.available, but the cost is taken from the
        // NormalChakra bar. Players get the message in the action bar.
        if (chakra == null || YachihokoJutsus.available(owner) < cost) { if (owner instanceof ServerPlayer player) player.m_5661_(Component.m_237113_("Requires " + cost + " chakra."), true); return false; }
        // If the game time is 1000 and the cooldown is 200, the move is ready again at 1200.
        chakra.set(chakra.get() - cost); owner.getPersistentData().m_128356_(cooldownKey(move), level.m_46467_() + move.cooldown);
        // The new cast is first stepped on the next level tick.
        PENDING.add(new Cast(owner, move)); SharinganJutsuCopying.performed(owner, "chakra", move.id); TaijutsuNetwork.broadcast(owner, 110);
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_11893_, SoundSource.PLAYERS, .7f, 1.5f); return true;
    }
    private static boolean hasDragonPower(LivingEntity owner) {
        // A player whose beast is cooling down has no dragon power. Otherwise it needs the
        // ender_dragon_jinchuriki holder, and a missing power handler counts as false.
        if (owner instanceof ServerPlayer player && ChakraModeEvents.beastCoolingDown(player)) return false;
        return PowerManager.getPowerHandler(owner).map(handler -> handler.getPowerHolders().containsKey(new ResourceLocation("galdetra", "ender_dragon_jinchuriki"))).orElse(false);
    }
    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent event) { if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level) tickEffects(level); }
    /**
     * PENDING is merged for every level on any level's tick, but only casts in this level are
     * stepped. A step that returns false removes the cast.
     */
    static void tickEffects(ServerLevel level) { ACTIVE.addAll(PENDING); PENDING.clear(); ACTIVE.removeIf(c -> c.level == level && !step(c)); }
    /**
     * Returns whether the cast stays in ACTIVE. The first check ends it when the owner fails its
     * state checks, has moved to another level, or the cast's block is not loaded.
     */
    private static boolean step(Cast c) {
        if (!c.owner.m_6084_() || c.owner.m_213877_() || c.owner.m_5833_() || c.owner.m_9236_() != c.level || !c.level.m_46805_(BlockPos.m_274446_(c.pos))) return false;
        // Reflected casts skip the unlock checks because their new owner may not know the move.
        if (!c.reflected && (!unlocked(c.owner, c.move.release) || !unlocked(c.owner, c.move.id)
                || (c.move == ElementalRasenshuriken.DRAGON_BLAZE && !hasDragonPower(c.owner)))) return false;
        // The FullCounter source scope stays open for the whole step and closes on every return
        // path.
        try (var ignored = FullCounter.source(c.owner, c)) {
        if (c.impacted) return field(c);
        // Ages 1 to 12 track the hand, and the visual grows as age over 12. Captured casts skip
        // charging because they restart at age CHARGE_TICKS with reflected set.
        if (++c.age <= CHARGE_TICKS && !c.reflected) {
            c.pos = c.origin = hand(c.owner); c.velocity = c.owner.m_20154_().m_82541_().m_82490_(c.move == ElementalRasenshuriken.SWIFT ? 3.6 : 1.8);
            JutsuVisuals.rightHand(c.owner, JutsuVisuals.Shape.RASENSHURIKEN, c.pos, c.move.color, (float) c.age / CHARGE_TICKS); return true;
        }
        // Flight ends after 48 flight ticks (age above 60) or beyond 48 blocks from the origin. At
        // 3.6 per tick, SWIFT reaches that distance after about 14 ticks.
        if (c.age > CHARGE_TICKS + 48 || c.origin.m_82557_(c.pos) > RANGE * RANGE) return false;
        // On the first flight tick the launch center replaces both pos and origin, so range is
        // measured from there.
        double bodyRadius = RasenshurikenCollision.verticalRadius(c.velocity, 1.3); if (c.age == CHARGE_TICKS + 1 && !c.reflected) c.pos = c.origin = AbilityCollision.launchCenter(c.level, c.owner, c.pos, c.velocity, bodyRadius);
        Vec3 from = c.pos, end = from.m_82549_(c.velocity); if (!c.level.m_46805_(BlockPos.m_274446_(end))) return false;
        // The segment is cut short at the wall hit point.
        BlockHitResult wall = RasenshurikenCollision.wall(c.level, c.owner, from, end, 1.3); end = wall.m_82450_();
        // The capture callback hands the cast to newOwner. It keeps the first caster in original
        // and relaunches from start along direction at the same speed. It resets age so the next
        // step is a flight tick, doubles scale, clears struck and re-queues the same object in
        // PENDING. Returning false here only drops the old ACTIVE entry.
        var bolt = AdvancedJutsuEvents.absorbFireBolt(c.owner, from, end, JutsuVisualBounds.projectileRadius(JutsuVisuals.Shape.RASENSHURIKEN, 1.3), (newOwner, start, direction) -> { if (c.original == null) c.original = c.owner; c.owner = newOwner; c.pos = c.origin = AbilityCollision.launchCenter(c.level, newOwner, start, direction, RasenshurikenCollision.verticalRadius(direction, 1.3)); c.velocity = direction.m_82541_().m_82490_(c.velocity.m_82553_()); c.age = CHARGE_TICKS; c.scale *= 2f; c.reflected = true; c.struck.clear(); PENDING.add(c); return true; });
        if (bolt) return false;
        // The three capturers are tried in order and the first that takes the cast wins. All of
        // them use the same callback.
        if (MomoshikiRedRinnegan.capture(c.owner, from, end, JutsuVisualBounds.projectileRadius(JutsuVisuals.Shape.RASENSHURIKEN, 1.3), (newOwner, start, direction) -> { if (c.original == null) c.original = c.owner; c.owner = newOwner; c.pos = c.origin = AbilityCollision.launchCenter(c.level, newOwner, start, direction, RasenshurikenCollision.verticalRadius(direction, 1.3)); c.velocity = direction.m_82541_().m_82490_(c.velocity.m_82553_()); c.age = CHARGE_TICKS; c.scale *= 2f; c.reflected = true; c.struck.clear(); PENDING.add(c); return true; })) return false;
        if (FullCounter.capture(c.owner, from, end, JutsuVisualBounds.projectileRadius(JutsuVisuals.Shape.RASENSHURIKEN, 1.3), (newOwner, start, direction) -> { if (c.original == null) c.original = c.owner; c.owner = newOwner; c.pos = c.origin = AbilityCollision.launchCenter(c.level, newOwner, start, direction, RasenshurikenCollision.verticalRadius(direction, 1.3)); c.velocity = direction.m_82541_().m_82490_(c.velocity.m_82553_()); c.age = CHARGE_TICKS; c.scale *= 2f; c.reflected = true; c.struck.clear(); PENDING.add(c); return true; })) return false;
        // A water barrier stops the cast with no impact.
        if (WaterReleaseJutsus.barrierHit(c.owner, from, end) != null) return false;
        // nearest starts at the full segment length, so only contacts no farther than end count.
        LivingEntity first = null; Vec3 contact = end; double nearest = from.m_82557_(end);
        for (LivingEntity victim : c.level.m_6443_(LivingEntity.class, RasenshurikenCollision.search(from, end, 1.3), e -> enemy(c, e))) {
            Optional<Vec3> hit = RasenshurikenCollision.contact(victim.m_20191_(), from, end, 1.3);
            // Because the comparison is <=, equal distances go to the victim found later.
            if (hit.isPresent() && hit.get().m_82557_(from) <= nearest) { first = victim; contact = hit.get(); nearest = from.m_82557_(contact); }
        }
        // The cast advances to the contact point, or to the segment end or wall point. The visual
        // refreshes every other tick.
        c.pos = contact; if (c.age % 2 == 0) visual(c, JutsuVisuals.Shape.RASENSHURIKEN, c.pos, 1.3, 0);
        // The cast stays alive after impact only when its move has a positive duration, which
        // gives it a field.
        if (first != null || wall.m_6662_() != HitResult.Type.MISS) { impact(c); return c.move.duration > 0; }
        return true;
        }
    }
    private static boolean enemy(Cast c, LivingEntity target) { return WaterReleaseJutsus.enemy(c.owner, target) && !TenTailsMadaraEntity.blocksNinjutsu(target, c.owner); }
    /**
     * Once a field runs, MUD, WOOD, ICE and TYPHOON use cylinders. With radius 4, MUD gets half
     * height 0.19 raised by 0.03, WOOD gets 4/0.695*1.045, about 6.01, and ICE gets about 2.54.
     * DUST fields accept anything in the box, and other moves test a sphere around pos.
     */
    private static List<LivingEntity> enemies(Cast c, double radius) {
        double halfHeight = radius; double offsetY = 0;
        if (c.fieldAge > 0) switch (c.move) {
            case MUD -> { halfHeight = radius * .0475; offsetY = radius * .0075; }
            case WOOD -> halfHeight = fieldVisualSize(c, radius) * 1.045;
            case ICE -> halfHeight = fieldVisualSize(c, radius) * .611;
            case TYPHOON -> halfHeight = fieldVisualSize(c, radius) * 1.025;
            default -> {}
        }
        Vec3 center = c.pos.m_82520_(0, offsetY, 0); boolean cylindrical = c.fieldAge > 0 && EnumSet.of(ElementalRasenshuriken.MUD, ElementalRasenshuriken.WOOD, ElementalRasenshuriken.ICE, ElementalRasenshuriken.TYPHOON).contains(c.move); double height = halfHeight;
        return c.level.m_6443_(LivingEntity.class, new AABB(center, center).m_82377_(radius, height, radius),
                e -> enemy(c, e) && ((c.move == ElementalRasenshuriken.DUST && c.fieldAge > 0)
                        || (cylindrical ? ElementalVisualBounds.intersectsCylinder(
                                e.m_20191_(), center, radius, height)
                                : AbilityCollision.intersectsSphere(e.m_20191_(), c.pos, radius)))
                && clear(c, e));
    }
    /**
     * Needs an unblocked collider line from 0.1 above the cast to the victim's box center. Fluids
     * do not block it.
     */
    private static boolean clear(Cast c, LivingEntity victim) {
        return c.level.m_45547_(new ClipContext(c.pos.m_82520_(0, .1, 0), victim.m_20191_().m_82399_(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, c.owner)).m_6662_() == HitResult.Type.MISS;
    }
    /**
     * Rechecks enemy and returns whether damage landed. The amount is scaled through
     * FullCounter.strength using original and scale.
     */
    private static boolean hurt(Cast c, LivingEntity target, float damage) { return enemy(c, target) && target.m_6469_(JutsuDamage.typed(c.owner.m_269291_().m_269104_(c.owner, c.owner),
            JutsuDamage.school(c.move.release, c.move.id)), FullCounter.strength(c.owner, c.original, c.scale, c.move.id, damage)); }
    static void impact(Cast c) {
        // impacted is set first, so later calls do nothing. DUST erases a volume and returns, with
        // no burst, no effects and no ground snapping.
        if (c.impacted) return; c.impacted = true; if (c.move == ElementalRasenshuriken.DUST) { DustDisintegration.erase(c.owner, DustDisintegration.volume(c.pos), FullCounter.strength(c.owner, c.original, c.scale, c.move.id, c.move.damage)); return; }
        visual(c, JutsuVisuals.Shape.RASENSHURIKEN, c.pos, 3.02571860816944, 0); c.level.m_5594_(null, BlockPos.m_274446_(c.pos), SoundEvents.f_11913_, SoundSource.PLAYERS, .8f, 1.25f);
        // Only targets actually damaged enter struck.
        for (LivingEntity target : enemies(c, IMPACT_RADIUS)) if (hurt(c, target, c.move.damage)) { c.struck.add(target.m_20148_());
            switch (c.move) {
                case MAGNET -> effect(target, GaldeTra.NEURAL_PARALYSIS.get(), 60, 0);
                case STORM -> effect(target, GaldeTra.ELECTROCUTION.get(), 60, 0);
                case CRYSTAL -> effect(target, GaldeTra.NEURAL_PARALYSIS.get(), 35, 0);
                case STEEL -> effect(target, MobEffects.f_19613_, 100, 1);
                case DARK -> drain(c, target, 80, true);
                default -> {}
            }
        }
        if (c.move == ElementalRasenshuriken.STORM) {
            // Up to three of the nearest unstruck enemies within 9 blocks take 10 damage each.
            // Only successful hits count toward the three.
            List<LivingEntity> nearby = enemies(c, 9); nearby.sort(Comparator.comparingDouble(e -> e.m_20238_(c.pos))); int chains = 0;
            for (LivingEntity target : nearby) if (!c.struck.contains(target.m_20148_()) && chains < 3 && hurt(c, target, 10f)) { effect(target, GaldeTra.ELECTROCUTION.get(), 50, 0); chains++; JutsuVisuals.send(c.owner, JutsuVisuals.Shape.LIGHTNING, c.pos, target.m_20191_().m_82399_(), c.move.color, .2, 8); }
        }
        if (EnumSet.of(ElementalRasenshuriken.WOOD, ElementalRasenshuriken.ICE, ElementalRasenshuriken.MUD, ElementalRasenshuriken.SCORCH).contains(c.move)) {
            // Ground fields snap to ground found within 6 blocks. If none is found, fieldAge jumps
            // to duration, so the next field tick ends the cast.
            Vec3 ground = LavaReleaseJutsus.ground(c.owner, c.pos, 6); if (ground == null) c.fieldAge = c.move.duration; else c.pos = ground.m_82520_(0, .1, 0);
        }
    }
    private static boolean field(Cast c) {
        // DUST grows by 0.15 per tick up to 6. At age 10 its radius is 2.5, and from age 34 it
        // stays at 6.
        int age = ++c.fieldAge; if (age > c.move.duration) return false; double radius = c.move == ElementalRasenshuriken.DUST ? Math.min(6, 1 + age * .15) : IMPACT_RADIUS;
        // Visuals refresh every 4 ticks. MAGNET marks its struck targets, STEEL and SWIFT show no
        // field, and EXPLOSION draws size 6 with a ring.
        if (age % 4 == 0) { if (c.move == ElementalRasenshuriken.MAGNET) { for (UUID id : c.struck) if (c.level.m_8791_(id) instanceof LivingEntity target && enemy(c, target)) JutsuVisuals.send(c.owner, c.move.effect, target.m_20182_(), target.m_20182_(), c.move.color, .7, 5); }
            else if (c.move != ElementalRasenshuriken.STEEL && c.move != ElementalRasenshuriken.SWIFT)
                visual(c, c.move.effect, c.pos, fieldVisualSize(c, c.move == ElementalRasenshuriken.EXPLOSION ? 6 : radius), 1);
            if (c.move == ElementalRasenshuriken.EXPLOSION) visual(c, JutsuVisuals.Shape.RING, c.pos, 6, 2); }
        // Gameplay effects happen only every 10 ticks.
        if (age % 10 != 0) return true;
        // STEEL and SWIFT hit their struck targets every 20 ticks, for 4 or 3 damage, while the
        // target is within 48 blocks of the owner.
        if (c.move == ElementalRasenshuriken.STEEL || c.move == ElementalRasenshuriken.SWIFT) { if (age % 20 == 0) for (UUID id : c.struck) if (c.level.m_8791_(id) instanceof LivingEntity target && enemy(c, target)
                && target.m_20280_(c.owner) <= 48 * 48) { hurt(c, target, c.move == ElementalRasenshuriken.STEEL ? 4 : 3); visual(c, JutsuVisuals.Shape.SLASH, target.m_20191_().m_82399_(), 1.0, 3); }
            return true; }
        for (LivingEntity target : enemies(c, c.move == ElementalRasenshuriken.EXPLOSION ? 6 : radius)) switch (c.move) {
            case MUD -> { effect(target, MobEffects.f_19597_, 25, 3); effect(target, MobEffects.f_19599_, 30, 1); }
            case WOOD -> { effect(target, MobEffects.f_19597_, 25, 2); if (age % 20 == 0) { drain(c, target, 10, false); hurt(c, target, 2); } }
            // Since this runs only on multiples of 10, the final 8 damage lands only when the
            // duration is a multiple of 10.
            case ICE -> { if (target.m_142079_()) target.m_146917_(Math.max(180, target.m_146888_())); effect(target, MobEffects.f_19597_, 30, 2); if (age == c.move.duration) { hurt(c, target, 8); visual(c, JutsuVisuals.Shape.ICE_PETALS, target.m_20182_(), 1.2, 3); } }
            // Pulls the target horizontally toward the center at 0.35 and lifts it by 0.16 on
            // every effect tick.
            case TYPHOON -> { Vec3 pull = c.pos.m_82546_(target.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(.35); target.m_20256_(target.m_20184_().m_82520_(pull.f_82479_, .16, pull.f_82481_)); target.f_19864_ = true; if (age % 20 == 0) hurt(c, target, 3); }
            case CRYSTAL -> { if (age == 60) hurt(c, target, 10); }
            case BOIL -> { effect(target, MobEffects.f_19610_, 25, 0); effect(target, MobEffects.f_19613_, 30, 0); if (age % 20 == 0) hurt(c, target, 3); }
            // A single blast at age 20 pushes each target it damages.
            case EXPLOSION -> { if (age == 20 && hurt(c, target, 12)) push(c, target, 2.3, .45); }
            case SCORCH -> { target.m_20254_(3); effect(target, MobEffects.f_19612_, 40, 1); if (age % 20 == 0) hurt(c, target, 3); }
            case DRAGON_BLAZE -> { effect(target, MobEffects.f_19620_, 25, 0); target.m_20254_(3); if (age % 20 == 0) hurt(c, target, 3); }
            default -> {}
        }
        return true;
    }
    /**
     * Each move's divisor maps a radius to its visual size. For SCORCH, radius 4 gives about 2.45.
     */
    private static double fieldVisualSize(Cast c, double radius) { double d = switch (c.move) { case WOOD -> 0.695; case ICE -> 0.961; case TYPHOON -> 0.992; case CRYSTAL -> 1.35; case BOIL -> 0.91; case SCORCH -> 1.63; default -> 1; }; return radius / d; }
    static int drain(Cast c, LivingEntity target, int wanted, boolean transfer) {
        // Takes at most the reserve, floored at zero. A reserve of 50 with 80 wanted gives 50, and
        // a negative reserve gives 0.
        EnergyBar reserve = NormalChakra.get(target); if (reserve == null) return 0; int actual = Math.min(wanted, Math.max(0, reserve.get()));
        // When transfer is set, the drained amount goes to the owner, capped at the owner's
        // maximum.
        reserve.set(reserve.get() - actual); EnergyBar own = NormalChakra.get(c.owner); if (transfer && own != null) own.set(Math.min(own.getMax(), own.get() + actual));
        if (actual > 0) JutsuVisuals.send(c.owner, JutsuVisuals.Shape.LINE, target.m_20191_().m_82399_(), c.owner.m_146892_(), c.move.color, .1, 8); return actual;
    }
    private static Vec3 hand(LivingEntity owner) { return AsuraWeapons.clip(owner, owner.m_146892_(), AsuraWeapons.rightHand(owner)); }
    /**
     * Each cast owns four slots, key*4 plus layer 0 to 3, so its projectile, field, ring and slash
     * visuals refresh independently.
     */
    private static void visual(Cast c, JutsuVisuals.Shape shape, Vec3 at, double size, int layer) { JutsuVisuals.refresh(c.owner, shape, at, at, c.move.color, size, 6, c.key * 4 + layer); }
    private static void effect(LivingEntity target, MobEffect effect, int ticks, int amplifier) { target.m_7292_(new MobEffectInstance(effect, ticks, amplifier, false, false, true)); }
    private static void push(Cast c, LivingEntity target, double strength, double lift) {
        // Knocks the target away from the cast's horizontal center, adds upward lift, and sets
        // f_19864_.
        Vec3 direction = target.m_20182_().m_82546_(c.pos).m_82542_(1, 0, 1).m_82541_(); target.m_147240_(strength, -direction.f_82479_, -direction.f_82481_); target.m_20256_(target.m_20184_().m_82520_(0, lift, 0)); target.f_19864_ = true;
    }
    static int activeCount(LivingEntity owner) { return (int) Stream.concat(ACTIVE.stream(), PENDING.stream()).filter(c -> c.owner == owner).count(); }
    /**
     * Matches casts by their current owner, so a cast captured by another entity is not removed
     * with its original caster.
     */
    static void clear(LivingEntity owner) { ACTIVE.removeIf(c -> c.owner == owner); PENDING.removeIf(c -> c.owner == owner); PRESSED.remove(owner.m_20148_()); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { clear(event.getEntity()); }
    /**
     * Removes only the casts of the level being unloaded.
     */
    @SubscribeEvent public static void unload(LevelEvent.Unload event) { ACTIVE.removeIf(c -> c.level == event.getLevel()); PENDING.removeIf(c -> c.level == event.getLevel()); }
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { ACTIVE.clear(); PENDING.clear(); PRESSED.clear(); }

    /** Whether an in-flight elemental Rasenshuriken threatens the given NPC. */
    static boolean incoming(Mob defender) {
        // WOOD casts and casts that have impacted or are still charging never count as incoming.
        for (List<Cast> list : List.of(ACTIVE, PENDING)) for (Cast c : list) if (c.move != ElementalRasenshuriken.WOOD && !c.impacted && (c.reflected || c.age > CHARGE_TICKS) && NpcSupplementalJutsus.incomingJutsu(defender, c.owner, c.pos, c.velocity)) return true;
        return false;
    }
}
