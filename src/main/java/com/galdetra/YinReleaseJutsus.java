/*
 * Runs a family of chakra techniques as timed, server-side casts. Player ticks turn an ability
 * that is unlocked and enabled into one cast attempt for each stretch it stays that way. cast
 * checks cooldown, chakra, a per-owner cap and the shadow ground path, then queues a Cast in
 * ACTIVE. Each level tick advances the casts of that level through update, which hands off to
 * shadow, beast, tiger, illusion or an inline branch and drops the cast once that returns false.
 * ACTIVE, PRESSED and nextVisualKey are static and shared by every player and level; release and
 * releaseGenjutsu let other code strip victims from running casts.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.galdetra.JutsuVisuals.Shape;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class YinReleaseJutsus {
    /**
     * Each constant carries its chakra cost and a cooldown in game ticks, which cast adds to the
     * current game time.
     */
    enum Move {
        FALSE_DARKNESS(90, 240), SHADOW_SEWING(100, 200), SHADOW_NECK_BINDING(90, 240), SHADOW_IMITATION(100, 260),
        BRINGER_OF_DARKNESS(120, 280), SHADOW_GATHERING(65, 160), SHADOW_IMITATION_SHURIKEN(100, 220),
        TEMPLE_OF_NIRVANA(140, 320), SUPER_BEAST_DRAWING(110, 270), SUPER_GOD_DRAWING(150, 310),
        INK_MIST(90, 250), INK_FLUSH(98, 250), TIGER_VISION_BULLET(92, 250), HELL_VIEWING(74, 230),
        FALSE_SURROUNDINGS(78, 230), DOUBLE_FALSE_SURROUNDINGS(86, 240), SLY_MIND_AFFECT(102, 260),
        TREE_BINDING_DEATH(89, 240), BELL_RING_GENJUTSU(78, 230), PHANTOM_SOUND_CHAINS(84, 240),
        TOAD_CONFRONTATION_CHANT(110, 270), FLOWER_PETAL_ESCAPE(86, 240), ILLUSIONARY_MIST(110, 270);
        final int cost;
        final int cooldown;

        Move(int cost, int cooldown) {
            this.cost = cost;
            this.cooldown = cooldown;
        }

        /**
         * The lower-case name is the key shared by MOVES, the ability map and the cooldown tag, so
         * INK_MIST is looked up as "ink_mist".
         */
        String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Matches by prefix, so SHADOW_GATHERING and SHADOW_IMITATION_SHURIKEN also count; update
         * sends every one of them to shadow(Cast), which then special-cases those two.
         */
        boolean shadow() {
            return name().startsWith("SHADOW_");
        }

        /**
         * Targeted moves still start without a target, but cast shortens them and shows a miss
         * marker.
         */
        boolean targeted() {
            return switch (this) {
                case SHADOW_SEWING, SHADOW_NECK_BINDING, SHADOW_IMITATION, SHADOW_IMITATION_SHURIKEN,
                        TIGER_VISION_BULLET, HELL_VIEWING, TREE_BINDING_DEATH, PHANTOM_SOUND_CHAINS -> true;
                default -> false;
            };
        }
    }

    /**
     * Filled once from the enum in the static block below; handles and cast resolve ids through
     * it.
     */
    private static final Map<String, Move> MOVES = new HashMap<>();
    /**
     * Every running cast in every level; entries leave through tickEffects, clear or stop.
     */
    private static final List<Cast> ACTIVE = new ArrayList<>();
    /**
     * Moves seen as active on the player's previous tick, keyed by UUID; used to fire a cast only
     * when a move newly becomes active.
     */
    private static final Map<java.util.UUID, Set<Move>> PRESSED = new HashMap<>();
    private static int nextVisualKey;

    static {
        for (var m : Move.values()) {
            MOVES.put(m.id(), m);
        }
    }

    static boolean handles(String id) {
        return MOVES.containsKey(id);
    }

    /**
     * Besides the two named moves, this depends on declaration order: HELL_VIEWING and every
     * constant declared after it return true, so adding a constant inside that range changes the
     * answer for it.
     */
    static boolean illusion(String id) {
        var m = MOVES.get(id);
        return m != null && (m == Move.BRINGER_OF_DARKNESS || m == Move.TEMPLE_OF_NIRVANA
                || m.ordinal() >= Move.HELL_VIEWING.ordinal());
    }

    /**
     * Per-entity state inside one cast: the point it is pinned to, the health seen last tick (a
     * drop counts as a hit), how many ticks it has been held, and how many hits it can take before
     * it breaks free.
     */
    private static final class Victim {
        final LivingEntity entity;
        Vec3 anchor;
        float health;
        int exposure;
        int layers;

        Victim(LivingEntity e, int layers) {
            entity = e;
            anchor = e.m_20182_();
            health = e.m_21223_();
            this.layers = layers;
        }
    }

    /**
     * One running technique. visualKeys gives each visual part a lasting id; victims keeps
     * insertion order; released lists entities this cast has let go, so they are not captured
     * again. previous is the owner's position on the last tick, used by shadow imitation, and
     * projectile is the moving point used by the shuriken and beast moves.
     */
    private static final class Cast {
        final java.util.Map<Integer, Integer> visualKeys = new java.util.HashMap<>();
        final LivingEntity owner;
        final ServerLevel level;
        final Move move;
        final Vec3 origin;
        final Vec3 direction;
        final Map<UUID, Victim> victims = new LinkedHashMap<>();
        final Set<UUID> released = new HashSet<>();
        Vec3 previous;
        Vec3 projectile;
        LivingEntity target;
        int age;
        int duration;

        Cast(LivingEntity p, Move m, LivingEntity target) {
            owner = p;
            level = (ServerLevel) p.m_9236_();
            move = m;
            this.target = target;
            origin = p.m_20182_();
            previous = origin;
            direction = p.m_20154_();
            projectile = p.m_146892_();
            // The base passed to JutsuMastery is 60 ticks for SUPER_BEAST_DRAWING and 120 for the
            // others; update ends the cast once age passes this, though many branches stop sooner.
            duration = JutsuMastery.duration(p, "chakra", m.id(), m == Move.SUPER_BEAST_DRAWING ? 60 : 120);
        }
    }

    private YinReleaseJutsus() {
    }

    @SubscribeEvent
    public static void input(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p))
            return;
        // A player failing either check loses all running casts and press state.
        if (!p.m_6084_() || p.m_5833_()) {
            clear(p);
            return;
        }
        var h = FiftyJutsuEvents.holder(p, "chakra");
        var pressed = PRESSED.computeIfAbsent(p.m_20148_(), k -> EnumSet.noneOf(Move.class));
        for (var m : Move.values()) {
            var a = h == null ? null : h.getAbilities().get(m.id());
            boolean down = a != null && a.isUnlocked() && a.isEnabled();
            // add returns true only when the move was absent, so a move that stays active for many
            // ticks gives one cast attempt, whether or not it succeeds; once inactive it is
            // removed and can fire again.
            if (down && pressed.add(m))
                cast(p, m.id());
            if (!down)
                pressed.remove(m);
        }
    }

    static boolean cast(LivingEntity p, String id) {
        return cast(p, id, false);
    }

    static boolean castBorrowed(LivingEntity p, String id) {
        return cast(p, id, true);
    }

    /**
     * Checks run in a fixed order and all come before anything is charged. A borrowed cast skips
     * the unlock check and costs nothing, but it still needs a chakra bar, the cooldown and the
     * cap.
     */
    private static boolean cast(LivingEntity p, String id, boolean borrowed) {
        Move m = MOVES.get(id);
        if (m == null || !(p.m_9236_() instanceof ServerLevel) || !p.m_6084_() || p.m_5833_())
            return false;
        var h = FiftyJutsuEvents.holder(p, "chakra");
        var a = h == null ? null : h.getAbilities().get(id);
        if (!borrowed && (a == null || !a.isUnlocked()))
            return false;
        // The tag holds the game time at which the move is free again: a 240-tick cooldown stored
        // at time 1000 blocks it until time 1240.
        String key = "galdetra:yin_cooldown_" + id;
        long now = p.m_9236_().m_46467_();
        if (p.getPersistentData().m_128454_(key) > now)
            return false;
        var energy = h == null ? null : h.getEnergyBars().get("chakra");
        int cost = borrowed ? 0 : JutsuMastery.cost(p, "chakra", id, m.cost);
        // A missing bar fails even a borrowed cast, since energy is written to further down.
        if (energy == null || energy.get() < cost)
            return fail(p, "Not enough chakra.");
        // No owner may have more than eight casts running at once; owners are compared by
        // identity.
        if (ACTIVE.stream().filter(c -> c.owner == p).count() >= 8)
            return false;
        // Aim range is 16 for shadow moves and 20 for the rest; a target that fails enemy is
        // dropped and the cast goes on untargeted.
        LivingEntity target = CanonExpansionEvents.aimed(p, m.shadow() ? 16 : 20);
        if (target != null && !enemy(p, target))
            target = null;
        // Shadow moves other than gathering and the shuriken need ground under the caster when
        // untargeted, and an unbroken ground path to any target.
        if (target == null && m.shadow() && m != Move.SHADOW_GATHERING && m != Move.SHADOW_IMITATION_SHURIKEN
                && !groundLink(p, p.m_20182_(), p.m_20182_())) {
            return fail(p, "Your shadow needs solid ground beneath you.");
        }
        if (target != null && m.shadow() && m != Move.SHADOW_GATHERING && m != Move.SHADOW_IMITATION_SHURIKEN
                && !groundLink(p, p.m_20182_(), target.m_20182_())) {
            return fail(p, "Your shadow needs an unbroken ground path to the target.");
        }
        var c = new Cast(p, m, target);
        ACTIVE.add(c);
        // Without a target the cast lasts 40 ticks for TIGER_VISION_BULLET and 20 for the others;
        // the shadow and tiger handlers also end early once they find no target.
        if (m.targeted() && target == null) {
            c.duration = m == Move.TIGER_VISION_BULLET ? 40 : 20;
            JutsuAim.miss(p, JutsuAim.point(p, m.shadow() ? 16 : 20), 0x292339);
        }
        // Chakra and cooldown are charged only after a Cast is queued, and the cooldown applies to
        // borrowed casts too.
        energy.set(energy.get() - cost);
        p.getPersistentData().m_128356_(key, now + m.cooldown);
        if (!borrowed)
            SharinganJutsuCopying.performed(p, "chakra", id);
        else
            AbilityPresentation.performed(p, NormalChakra.POWER, id);
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent e) {
        if (e.phase == TickEvent.Phase.END && e.level instanceof ServerLevel l)
            tickEffects(l);
    }

    /**
     * Only the ticking level's casts age, so each cast ages once per tick of its own level;
     * removeIf drops it as soon as update returns false.
     */
    static void tickEffects(ServerLevel l) {
        ACTIVE.removeIf(c -> c.level == l && !update(c));
    }

    static void clear(LivingEntity p) {
        ACTIVE.removeIf(c -> c.owner == p);
        PRESSED.remove(p.m_20148_());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        clear(e.getEntity());
    }

    /**
     * All shared state is cleared so nothing carries over past a server stop.
     */
    @SubscribeEvent
    public static void stop(ServerStoppingEvent e) {
        ACTIVE.clear();
        PRESSED.clear();
    }

    static boolean affected(LivingEntity e) {
        return ACTIVE.stream().anyMatch(c -> c.victims.containsKey(e.m_20148_()));
    }

    /**
     * Removes one hit's worth from every cast holding the entity; a DOUBLE_FALSE_SURROUNDINGS
     * victim starts with 2 and is freed only on the second call, after which that cast will not
     * capture it again.
     */
    static void release(LivingEntity e) {
        for (var c : ACTIVE) {
            var v = c.victims.get(e.m_20148_());
            if (v != null && --v.layers <= 0) {
                c.victims.remove(e.m_20148_());
                c.released.add(e.m_20148_());
            }
        }
    }

    /**
     * Same as release but skips shadow, tiger, drawing and ink casts, so only casts whose victims
     * come from illusion(Cast) are affected.
     */
    static void releaseGenjutsu(LivingEntity entity) {
        for (var cast : ACTIVE) {
            if (cast.move.shadow() || cast.move == Move.TIGER_VISION_BULLET
                    || cast.move == Move.SUPER_BEAST_DRAWING || cast.move == Move.SUPER_GOD_DRAWING
                    || cast.move == Move.INK_FLUSH || cast.move == Move.INK_MIST) continue;
            var victim = cast.victims.get(entity.m_20148_());
            if (victim != null && --victim.layers <= 0) {
                cast.victims.remove(entity.m_20148_());
                cast.released.add(entity.m_20148_());
            }
        }
    }

    private static boolean update(Cast c) {
        // The resource from FullCounter.source is closed on every return path. age is increased
        // first, so the first update sees age 1.
        try (var ignored = FullCounter.source(c.owner, c)) {
            if (++c.age > c.duration || !c.owner.m_6084_() || c.owner.m_213877_() || c.owner.m_5833_()
                    || c.owner.m_9236_() != c.level || !c.level.m_46805_(BlockPos.m_274446_(c.origin))) {
                return false;
            }
            if (c.move.shadow())
                return shadow(c);
            return switch (c.move) {
                case TIGER_VISION_BULLET -> tiger(c);
                case SUPER_BEAST_DRAWING -> beast(c);
                // Two ink figures stand 2 blocks to either side of the cast direction; at ages 25,
                // 50 and 75 each hits enemies within 3 of a point 3 blocks ahead of it, so an
                // enemy in both spheres is hit twice.
                case SUPER_GOD_DRAWING -> {
                    for (int sign : new int[]{-1, 1}) {
                        var at = c.origin.m_82549_(side(c.direction).m_82490_(sign * 2.0));
                        visual(c, Shape.INK_GOD, at, 2, sign);
                        if (c.age == 25 || c.age == 50 || c.age == 75) {
                            for (var e : enemies(c, at.m_82549_(c.direction.m_82490_(3)), 3)) {
                                damage(c, e, 12);
                                e.m_20256_(c.direction.m_82490_(0.7).m_82520_(0, 0.25, 0));
                                e.f_19864_ = true;
                            }
                        }
                    }
                    yield c.age < 85;
                }
                case INK_FLUSH -> {
                    // Reach grows 0.7 per tick up to 14, so age 10 gives 7 and the cap is reached
                    // at age 20; the cast ends at age 22.
                    double reach = Math.min(14, c.age * 0.7);
                    var end = clip(c, c.owner.m_146892_(),
                            c.owner.m_146892_().m_82549_(c.direction.m_82490_(reach)));
                    JutsuVisuals.steady(c.owner, Shape.INK_CLOUD, end, end, 0x15141A, 0.2 + reach * 0.07, key(c, 0));
                    // Only enemies whose centre lies along the cast direction (dot product above
                    // 0.85) are hit, and released.add makes each one a single hit per cast.
                    for (var e : enemies(c, c.origin, reach)) {
                        if (e.m_20191_().m_82399_().m_82546_(c.owner.m_146892_()).m_82541_()
                                .m_82526_(c.direction) > 0.85 && c.released.add(e.m_20148_())) {
                            damage(c, e, 8);
                            effect(e, MobEffects.f_19610_, 60, 0);
                        }
                    }
                    yield c.age < 22;
                }
                // The owner's two effects are applied only on the first update; released makes
                // each enemy within 4 of the origin receive its effect once.
                case INK_MIST, FLOWER_PETAL_ESCAPE -> {
                    if (c.age == 1) {
                        effect(c.owner, MobEffects.f_19609_, 80, 0);
                        effect(c.owner, MobEffects.f_19596_, 80, 1);
                    }
                    visual(c, c.move == Move.INK_MIST ? Shape.INK_CLOUD : Shape.PETALS,
                            c.origin.m_82520_(0, 1, 0), 3);
                    for (var e : enemies(c, c.origin, 4)) {
                        if (c.released.add(e.m_20148_())) {
                            effect(e, c.move == Move.INK_MIST ? MobEffects.f_19610_ : MobEffects.f_19604_, 60, 0);
                        }
                    }
                    yield c.age < 40;
                }
                default -> illusion(c);
            };
        }
    }

    private static boolean shadow(Cast c) {
        // The shuriken flies from the owner's eye toward the target's feet at 1.2 per tick and
        // latches on arrival, after which it only holds the target at the anchor.
        if (c.move == Move.SHADOW_IMITATION_SHURIKEN) {
            var e = c.target;
            if (e == null || !enemy(c.owner, e) || c.released.contains(e.m_20148_()))
                return false;
            var v = c.victims.get(e.m_20148_());
            if (v != null) {
                pin(e, v.anchor);
                visual(c, Shape.SHURIKEN, v.anchor.m_82520_(0, 0.04, 0), 0.3);
                return true;
            }
            var feet = e.m_20182_().m_82520_(0, 0.08, 0);
            var next = c.projectile.m_82549_(feet.m_82546_(c.projectile).m_82541_().m_82490_(1.2));
            // 1.44 is 1.2 squared, the same squared measure used for the step, so the last step
            // lands exactly on the feet.
            if (c.projectile.m_82557_(feet) <= 1.44)
                next = feet;
            var end = clip(c, c.projectile, next);
            JutsuVisuals.steady(c.owner, Shape.SHURIKEN, c.projectile, end, 0x181824, 0.3, key(c, 0));
            if (end.m_82557_(feet) < 0.2 && groundLink(c.owner, e.m_20182_(), e.m_20182_())) {
                c.victims.put(e.m_20148_(), new Victim(e, 1));
                return true;
            }
            c.projectile = end;
            // The flight ends when a block shortened the step, or after 30 ticks without arrival.
            return end.m_82557_(next) < 0.001 && c.age < 30;
        }
        if (c.move == Move.SHADOW_GATHERING) {
            // At most 12 items near the owner are pulled each tick, only those with a ground path;
            // each tendril is keyed by the item's id so every item keeps its own visual.
            for (var item : c.level.m_6443_(ItemEntity.class, c.owner.m_20191_().m_82400_(12), e -> e.m_6084_())
                    .stream().limit(12).toList()) {
                if (!groundLink(c.owner, c.owner.m_20182_(), item.m_20182_()))
                    continue;
                tendril(c, c.owner.m_20182_(), item.m_20182_(), 0.045, item.m_19879_());
                item.m_20256_(c.owner.m_20182_().m_82546_(item.m_20182_()).m_82541_().m_82490_(0.3));
                item.f_19864_ = true;
            }
            return true;
        }
        var e = c.target;
        // Any of these ends the cast, including a broken ground path between owner and target on
        // any tick.
        if (e == null || c.released.contains(e.m_20148_()) || !enemy(c.owner, e)
                || c.owner.m_20280_(e) > 256 || !groundLink(c.owner, c.owner.m_20182_(), e.m_20182_()))
            return false;
        // travel is twice the origin-to-target measure, rounded up; the tip moves by the fraction
        // age/travel, capped at 1, so with travel 10 it is 40% of the way at age 4. Math.max
        // avoids a zero divisor.
        int travel = (int) Math.ceil(c.origin.m_82554_(e.m_20182_()) * 2);
        var feet = e.m_20182_().m_82520_(0, 0.03, 0);
        if (c.age <= travel) {
            var tip = c.owner.m_20182_().m_165921_(feet, Math.min(1, c.age / (double) Math.max(1, travel)));
            tendril(c, c.owner.m_20182_(), tip, 0.07);
            if (c.move == Move.SHADOW_IMITATION_SHURIKEN)
                visual(c, Shape.SHURIKEN, tip.m_82520_(0, 0.12, 0), 0.3);
            return true;
        }
        tendril(c, c.owner.m_20182_(), feet, 0.1);
        // The victim is created on the first tick after the tendril arrives, with a single layer.
        var v = c.victims.computeIfAbsent(e.m_20148_(), id -> new Victim(e, 1));
        // The owner's horizontal movement since last tick shifts the victim's anchor, so the
        // victim copies the owner's steps and facing; a jump of over 4 in the squared measure ends
        // the cast.
        if (c.move == Move.SHADOW_IMITATION) {
            var delta = c.owner.m_20182_().m_82546_(c.previous);
            if (delta.m_82556_() > 4)
                return false;
            var dest = v.anchor.m_82520_(delta.f_82479_, 0, delta.f_82481_);
            pin(e, dest);
            // The anchor is reread from the victim's real position, so a blocked pin does not
            // build up drift.
            v.anchor = e.m_20182_();
            e.m_146922_(c.owner.m_146908_());
            e.m_146926_(c.owner.m_146909_());
            e.m_5616_(c.owner.m_6080_());
        } else {
            pin(e, v.anchor);
            // Neck binding and sewing deal 3 and 4 damage every 20 ticks of age while the target
            // is held.
            if (c.move == Move.SHADOW_NECK_BINDING) {
                tendril(c, feet, e.m_146892_().m_82520_(0, -0.2, 0), 0.08, 1);
                if (c.age % 20 == 0)
                    damage(c, e, 3);
            }
            if (c.move == Move.SHADOW_SEWING) {
                for (int i = 0; i < 4; i++) {
                    double a = i * Math.PI / 2;
                    tendril(c, feet.m_82520_(Math.cos(a), 0, Math.sin(a)), feet.m_82520_(0, 1.3, 0), 0.06, i + 1);
                }
                if (c.age % 20 == 0)
                    damage(c, e, 4);
            }
        }
        // Saved every tick so the next imitation step measures only one tick of movement.
        c.previous = c.owner.m_20182_();
        return true;
    }

    private static boolean beast(Cast c) {
        // The first 11 updates only show the scroll; the beast starts moving at age 12.
        if (c.age < 12) {
            visual(c, Shape.INK_SCROLL, c.origin, 0.8);
            return true;
        }
        var direction = c.direction;
        // The beast steers toward the target's centre only while a clear line exists; otherwise it
        // keeps the cast direction, at 0.65 per tick.
        if (c.target != null && enemy(c.owner, c.target) && clear(c, c.projectile, c.target.m_20191_().m_82399_())) {
            direction = c.target.m_20191_().m_82399_().m_82546_(c.projectile).m_82541_();
        }
        var next = c.projectile.m_82549_(direction.m_82490_(0.65));
        var end = clip(c, c.projectile, next);
        JutsuVisuals.steady(c.owner, Shape.INK_BEAST, c.projectile, end, 0x15141A, 0.8, key(c, 0));
        var bodyFrom = c.projectile.m_82520_(0, 0.55, 0);
        var bodyTo = end.m_82520_(0, 0.55, 0);
        var bodyDirection = end.m_82546_(c.projectile).m_82541_();
        // The hit shape is a capsule of radius 0.58 from 0.96 behind to 0.96 ahead of this tick's
        // path, raised 0.55; the first enemy in it with a clear line takes 12 and ends the cast.
        var tail = bodyFrom.m_82546_(bodyDirection.m_82490_(0.96));
        var nose = bodyTo.m_82549_(bodyDirection.m_82490_(0.96));
        for (var e : c.level.m_6443_(LivingEntity.class, new net.minecraft.world.phys.AABB(tail, nose)
                .m_82400_(0.58), e -> enemy(c.owner, e))) {
            if (AbilityCollision.intersectsCapsule(e.m_20191_(), tail, nose, 0.58)
                    && clear(c, c.projectile, e.m_20191_().m_82399_())) {
                damage(c, e, 12);
                return false;
            }
        }
        c.projectile = end;
        // Moving on needs a step that no block cut short and the projectile still within the 900
        // bound of the origin.
        return end.m_82557_(next) < 0.001 && end.m_82557_(c.origin) < 900;
    }

    private static boolean tiger(Cast c) {
        visual(c, Shape.INK_SCROLL, c.origin, 1.4);
        // For ages 1 to 34 the beast grows at age/35 of full size; the owner must stay within the
        // bound of 4 of the origin or the cast ends.
        if (c.age < 35) {
            visual(c, Shape.INK_BEAST, c.origin.m_82520_(0, 0.3, 0), c.age / 35.0, 1);
            return c.owner.m_20182_().m_82557_(c.origin) < 4;
        }
        var e = c.target;
        // From age 35 the target must stay an enemy, visible from just above the origin and within
        // the 400 bound; damage of 6 lands only at exactly age 35.
        if (e == null || !enemy(c.owner, e) || !clear(c, c.origin.m_82520_(0, 1, 0), e.m_20191_().m_82399_())
                || e.m_20238_(c.origin) > 400) return false;
        if (c.released.contains(e.m_20148_()))
            return false;
        c.victims.computeIfAbsent(e.m_20148_(), id -> new Victim(e, 1));
        visual(c, Shape.INK_BEAST, e.m_20182_(), 1.4, 1);
        if (c.age == 35)
            damage(c, e, 6);
        // Each tick pulls the victim toward the origin by at most 0.25.
        var delta = c.origin.m_82546_(e.m_20182_());
        pin(e, e.m_20182_().m_82549_(delta.m_82541_().m_82490_(Math.min(0.25, delta.m_82553_()))));
        effect(e, MobEffects.f_19613_, 6, 1);
        return true;
    }

    private static boolean illusion(Cast c) {
        boolean chant = c.move == Move.TOAD_CONFRONTATION_CHANT;
        // Moving beyond the 2.25 bound from the origin ends the chant.
        if (chant && c.owner.m_20182_().m_82557_(c.origin) > 2.25)
            return false;
        // Sounds play at ages 1, 17, 33 and so on, once every 16 ticks.
        if ((c.move == Move.BELL_RING_GENJUTSU || c.move == Move.PHANTOM_SOUND_CHAINS || chant)
                && c.age % 16 == 1) {
            c.level.m_5594_(null, c.owner.m_20183_(),
                    chant ? net.minecraft.sounds.SoundEvents.f_215690_
                            : net.minecraft.sounds.SoundEvents.f_12211_.m_203334_(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 1, 0.7F);
        }
        // The chant spends its first 39 ages on the toad visuals and catches no one.
        if (chant && c.age < 40) {
            visual(c, Shape.YIN_TOAD, c.origin.m_82520_(1, 0, 0), 0.6, 1);
            visual(c, Shape.YIN_TOAD, c.origin.m_82520_(-1, 0, 0), 0.6, -1);
            return true;
        }
        // Targeted moves consider only the aimed target; the others sweep enemies within 16 of the
        // origin for the bell and 8 for the rest.
        List<LivingEntity> candidates = c.move.targeted()
                ? (c.target == null ? List.of() : List.of(c.target))
                : enemies(c, c.origin, c.move == Move.BELL_RING_GENJUTSU ? 16 : 8);
        for (var e : candidates) {
            // Capture needs an eye-to-eye line, a frontal cone (dot product at least 0.4) for the
            // bell, and fewer than 16 victims; computeIfAbsent leaves existing victims unchanged.
            if (enemy(c.owner, e) && !c.released.contains(e.m_20148_())
                    && clear(c, c.owner.m_146892_(), e.m_146892_())
                    && (c.move != Move.BELL_RING_GENJUTSU
                            || e.m_20182_().m_82546_(c.origin).m_82541_().m_82526_(c.direction) >= 0.4)
                    && c.victims.size() < 16) {
                c.victims.computeIfAbsent(e.m_20148_(),
                        id -> new Victim(e, c.move == Move.DOUBLE_FALSE_SURROUNDINGS ? 2 : 1));
            }
        }
        var it = c.victims.values().iterator();
        while (it.hasNext()) {
            var v = it.next();
            var e = v.entity;
            // Victims lost this way are not put in released, so a later sweep may capture them
            // again.
            if (!enemy(c.owner, e) || e.m_9236_() != c.level || e.m_20238_(c.origin) > 1024) {
                it.remove();
                continue;
            }
            // Taking damage breaks one layer of the illusion.
            if (e.m_21223_() < v.health && --v.layers <= 0) {
                c.released.add(e.m_20148_());
                it.remove();
                continue;
            }
            // Health is refreshed every tick, so only a drop since the last tick counts and
            // healing is never taken as a hit.
            v.health = e.m_21223_();
            v.exposure++;
            switch (c.move) {
                case HELL_VIEWING -> {
                    effect(e, MobEffects.f_19613_, 6, 1);
                    effect(e, MobEffects.f_19604_, 80, 0);
                    illusionVisual(c, e, Shape.YIN_EYE, e.m_146892_().m_82549_(e.m_20154_().m_82490_(2)), 1.3);
                }
                case TREE_BINDING_DEATH -> {
                    pin(e, v.anchor);
                    illusionVisual(c, e, Shape.YIN_TREE, v.anchor, 2);
                    // After 20 held ticks, with the owner inside the bound of 9, the tree deals 8
                    // and lets the victim go.
                    if (v.exposure >= 20 && c.owner.m_20280_(e) < 9) {
                        damage(c, e, 8);
                        c.released.add(e.m_20148_());
                        it.remove();
                    }
                }
                case PHANTOM_SOUND_CHAINS, TOAD_CONFRONTATION_CHANT -> {
                    pin(e, v.anchor);
                    effect(e, MobEffects.f_19613_, 6, 1);
                    illusionVisual(c, e, Shape.YIN_CHAINS, e.m_20182_().m_82520_(0, 1, 0), 1);
                }
                case TEMPLE_OF_NIRVANA -> {
                    // Leaving the 64 bound or losing sight of the origin frees the victim for
                    // good; for the first 29 held ticks the anchor follows the victim, after which
                    // it is pinned there.
                    if (e.m_20238_(c.origin) > 64 || !clear(c, c.origin.m_82520_(0, 1, 0), e.m_146892_())) {
                        c.released.add(e.m_20148_());
                        it.remove();
                        continue;
                    }
                    illusionVisual(c, e, Shape.YIN_FEATHERS, e.m_20182_().m_82520_(0, 2, 0), 2);
                    if (v.exposure < 30)
                        v.anchor = e.m_20182_();
                    else {
                        pin(e, v.anchor);
                        effect(e, MobEffects.f_19610_, 6, 0);
                    }
                }
                case FALSE_DARKNESS, BRINGER_OF_DARKNESS -> {
                    effect(e, MobEffects.f_19610_, 6, 0);
                    illusionVisual(c, e, Shape.INK_CLOUD, e.m_146892_(), 2);
                }
                case SLY_MIND_AFFECT -> {
                    var delta = e.m_20182_().m_82546_(v.anchor);
                    // The victim is pulled back only once its horizontal drift exceeds 1 and a
                    // clear line leads back to the anchor.
                    if (delta.m_165925_() > 1 && clear(c, e.m_20182_().m_82520_(0, 0.5, 0),
                            v.anchor.m_82520_(0, 0.5, 0)))
                        pin(e, v.anchor);
                    effect(e, MobEffects.f_19604_, 80, 0);
                    illusionVisual(c, e, Shape.YIN_SCENERY, v.anchor, 3);
                }
                case FALSE_SURROUNDINGS, DOUBLE_FALSE_SURROUNDINGS -> {
                    illusionVisual(c, e, Shape.YIN_SCENERY, c.origin.m_82549_(c.direction.m_82490_(4)), 3);
                    effect(e, MobEffects.f_19604_, 80, 0);
                }
                case BELL_RING_GENJUTSU -> {
                    effect(e, MobEffects.f_19604_, 80, 0);
                    illusionVisual(c, e, Shape.YIN_ECHO, c.owner.m_20182_()
                            .m_82549_(side(c.direction).m_82490_(Math.sin(c.age * 0.1) * 3)), 1);
                }
                case ILLUSIONARY_MIST -> {
                    effect(e, MobEffects.f_19610_, 6, 0);
                    illusionVisual(c, e, Shape.INK_CLOUD, e.m_20182_().m_82520_(0, 1, 0), 3);
                    illusionVisual(c, e, Shape.YIN_ECHO, e.m_20182_().m_82520_(2, 0, 2), 1);
                }
                default -> {
                }
            }
        }
        // Illusion casts end only through the checks in update or the chant's early return.
        return true;
    }

    private static void pin(LivingEntity e, Vec3 dest) {
        var delta = dest.m_82546_(e.m_20182_());
        // The move happens only when the destination is inside the bound of 4 and the moved box
        // passes the level check; the horizontal stop and the effect apply on every call either
        // way.
        if (delta.m_82556_() < 4 && e.m_9236_().m_45756_(e, e.m_20191_().m_82369_(delta)))
            e.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
        e.m_20334_(0, e.m_20184_().f_82480_, 0);
        e.f_19864_ = true;
        if (e instanceof net.minecraft.world.entity.Mob m)
            m.m_21573_().m_26573_();
        // A level-8 effect for 6 ticks, renewed on every tick the pin runs.
        effect(e, MobEffects.f_19597_, 6, 8);
    }

    // A shadow path needs solid ground under every step and free space just above it.
    static boolean groundLink(LivingEntity p, Vec3 from, Vec3 to) {
        // A height gap over 1.1 fails outright. Sampling takes steps+1 points, about three per
        // unit of distance: a distance of 5 gives 15 steps and 16 samples, and a zero distance
        // checks the same spot twice.
        if (Math.abs(from.f_82480_ - to.f_82480_) > 1.1)
            return false;
        int steps = Math.max(1, (int) Math.ceil(from.m_82554_(to) * 3));
        for (int i = 0; i <= steps; i++) {
            var at = from.m_165921_(to, i / (double) steps);
            if (p.m_9236_().m_8055_(BlockPos.m_274446_(at.m_82520_(0, -0.2, 0)))
                    .m_60812_(p.m_9236_(), BlockPos.m_274446_(at.m_82520_(0, -0.2, 0))).m_83281_())
                return false;
            if (!p.m_9236_().m_8055_(BlockPos.m_274446_(at.m_82520_(0, 0.1, 0)))
                    .m_60812_(p.m_9236_(), BlockPos.m_274446_(at.m_82520_(0, 0.1, 0))).m_83281_())
                return false;
        }
        return true;
    }

    /**
     * A box query, then a sphere test and a clear line from one block above the point to each eye;
     * only the first 16 matches are kept.
     */
    private static List<LivingEntity> enemies(Cast c, Vec3 at, double r) {
        return c.level.m_6443_(LivingEntity.class, new net.minecraft.world.phys.AABB(at, at).m_82400_(r),
                        e -> enemy(c.owner, e)
                                && AbilityCollision.intersectsSphere(
                                e.m_20191_(), at, r)
                                && clear(c, at.m_82520_(0, 1, 0), e.m_146892_()))
                .stream().limit(16).toList();
    }

    private static boolean enemy(LivingEntity p, LivingEntity e) {
        return e.m_6084_() && e.m_9236_() == p.m_9236_() && CanonExpansionEvents.enemy(p, e);
    }

    /**
     * Traces against block colliders and ignores fluids, returning where the line first hits, or
     * its end point if nothing is in the way.
     */
    private static Vec3 clip(Cast c, Vec3 a, Vec3 b) {
        return c.level.m_45547_(
                new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, c.owner)).m_82450_();
    }

    /**
     * Counts as clear when the trace ends within the 0.01 bound of b.
     */
    private static boolean clear(Cast c, Vec3 a, Vec3 b) {
        return clip(c, a, b).m_82557_(b) < 0.01;
    }

    /**
     * Turns a direction into a horizontal unit vector at right angles to it: (1, 0, 0) gives (0,
     * 0, -1).
     */
    private static Vec3 side(Vec3 v) {
        return new Vec3(v.f_82481_, 0, -v.f_82479_).m_82541_();
    }

    private static void effect(LivingEntity e, net.minecraft.world.effect.MobEffect effect, int ticks, int strength) {
        // Effects are not ambient, show no particles and show an icon.
        e.m_7292_(new MobEffectInstance(effect, ticks, strength, false, false, true));
    }

    private static void damage(Cast c, LivingEntity e, float amount) {
        // The base amount is scaled by JutsuMastery.strength for this move, so 12 is a base value,
        // not the final damage.
        e.m_6469_(c.owner.m_269291_().m_269104_(c.owner, c.owner), JutsuMastery.strength(c.owner, "chakra", c.move.id(), amount));
    }

    // Stable visual id per cast and part, so repeated updates refresh the same client visual.
    private static int key(Cast c, int part) {
        // Masking keeps the id non-negative once the counter wraps past the int range.
        return c.visualKeys.computeIfAbsent(part, k -> ++nextVisualKey & 0x7fffffff);
    }

    private static void visual(Cast c, Shape s, Vec3 at, double size) {
        visual(c, s, at, size, 0);
    }

    private static void visual(Cast c, Shape s, Vec3 at, double size, int part) {
        // Only odd ages send an update, halving the traffic while the same key keeps the visual
        // alive.
        if (c.age % 2 == 1)
            JutsuVisuals.steady(c.owner, s, at, at, 0x17151E, size, key(c, part));
    }

    private static void tendril(Cast c, Vec3 a, Vec3 b, double width) {
        tendril(c, a, b, width, 0);
    }

    private static void tendril(Cast c, Vec3 a, Vec3 b, double width, int part) {
        JutsuVisuals.steady(c.owner, Shape.SHADOW_TENDRIL, a.m_82520_(0, 0.035, 0), b.m_82520_(0, 0.035, 0),
                0x101018, width, key(c, part));
    }

    private static void illusionVisual(Cast c, LivingEntity e, Shape s, Vec3 at, double size) {
        // Sent at ages 1, 5, 9 and so on, keyed by the victim's id so each victim keeps its own
        // illusion.
        if (c.age % 4 == 1)
            JutsuVisuals.illusion(c.owner, e, s, at, size, key(c, e.m_19879_()));
    }

    /**
     * Returns false so callers can return its result directly as a failed cast.
     */
    private static boolean fail(LivingEntity p, String message) {
        if (p instanceof ServerPlayer sp)
            sp.m_5661_(net.minecraft.network.chat.Component.m_237113_(message), true);
        return false;
    }
}
