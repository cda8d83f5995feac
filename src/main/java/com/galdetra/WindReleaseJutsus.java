/*
 * Runs a set of wind-style chakra moves on the server. Each move becomes a Cast record. Player
 * input, NPC callers and helper entry points queue casts into PENDING. The level tick then merges
 * PENDING into ACTIVE and advances each cast until update returns false. Per-cast state lives only
 * in the Cast objects, so hits, redirects, impact bursts and the Vacuum Blade reach bonus all
 * depend on those objects and are cleaned up through dispose and clear.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class WindReleaseJutsus {
    /**
     * Each constant carries a chakra cost, which cast passes through JutsuMastery.cost, and a
     * cooldown that cast adds to the level's time value when storing the ready time.
     */
    enum Move {
        WIND_DRAGON_ATTACK(150, 100), VACUUM_BLADE(100, 320), GREAT_BREAKTHROUGH(140, 160),
        VACUUM_SERIAL_WAVES(120, 160), VACUUM_GREAT_SPHERE(180, 240), OPEN_DESTRUCTION(300, 400),
        RASENSHURIKEN(250, 60), WIND_RELEASE_RASENGAN(120, 100), LIGHTNING_RELEASE_RASENGAN(120, 100), WATER_RELEASE_RASENGAN(120, 100),
        UPDRAFT(70, 180), GALE_PALM(40, 100), WIND_CUTTER(75, 140), VACUUM_SPHERE(65, 120),
        VACUUM_WAVE(90, 160), DUST_CLOUD(90, 180), WIND_CAST_NET(100, 220), GREAT_SICKLE_WEASEL(144, 300),
        SPIRALLING_WIND_BALL(124, 280), BEAST_WAVE_PALM(122, 280), BEAST_WAVE_GALE_PALM(162, 320), FLOWER_SCATTERING_DANCE(110, 270),
        BIG_BALL_RASENSHURIKEN(200, 340);

        /**
         * cooldown is added to the current level time in cast, so it counts the same units as that
         * time value.
         */
        final int cost, cooldown; Move(int cost, int cooldown) { this.cost = cost; this.cooldown = cooldown; }
        /**
         * The lowercase constant name is the ability key looked up in the "chakra" power holder
         * and the suffix of the persistent cooldown key.
         */
        String id() { return name().toLowerCase(Locale.ROOT); }
        /**
         * Both shuriken moves share the same sizing, shape and delayed-burst impact, so the code
         * checks this pair together throughout.
         */
        boolean rasen() { return this == RASENSHURIKEN || this == BIG_BALL_RASENSHURIKEN; }
        boolean claw() { return this == BEAST_WAVE_PALM || this == BEAST_WAVE_GALE_PALM; }
    }

    /**
     * Filled once from every constant, so handles and ability lookups use the same lowercase ids
     * as Move.id.
     */
    private static final Map<String, Move> MOVES = new HashMap<>();
    static { for (Move m : Move.values()) MOVES.put(m.id(), m); }

    /**
     * Holds the mutable state of one running move. owner, origin, pos, velocity, age, delay and
     * duration can all be rewritten when a projectile is redirected. The two source/scale pairs
     * record who first cast it and how many times it has been doubled.
     */
    private static final class Cast {
        LivingEntity owner;
        LivingEntity counterSource;
        float counterScale = 1.0f;
        LivingEntity redRinneganSource;
        float redRinneganScale = 1.0f;
        final ServerLevel level;
        final Move move;
        Vec3 origin, direction;
        final Set<UUID> hits = new HashSet<>(), projectiles = new HashSet<>();
        Vec3 pos, velocity;
        LivingEntity caught, trackingTarget;
        ItemStack weapon;
        int age, duration, delay;
        float damage;
        double size;
        double range = 28.0;
        boolean burst;

        /**
         * direction is the look vector at creation, and trackingTarget is resolved once here.
         * Later steering in projectile uses that stored target and does not search again.
         */
        Cast(LivingEntity p, Move m, Vec3 pos, int duration) {
            owner = p; level = (ServerLevel) p.m_9236_(); move = m; origin = pos; this.pos = pos;
            direction = p.m_20154_(); this.duration = duration;
            trackingTarget = NpcJutsuCasting.rangedTarget(p, null);
        }
    }

    /**
     * New casts always go to PENDING and only enter ACTIVE at the start of tickEffects. Casts
     * created while ACTIVE is being iterated, such as impact bursts and redirected projectiles,
     * therefore never modify the list under iteration.
     */
    private static final List<Cast> ACTIVE = new ArrayList<>(), PENDING = new ArrayList<>();
    /**
     * Per-player set of moves whose ability was enabled on the previous player tick, used to fire
     * a move only on the off-to-on transition.
     */
    private static final Map<UUID, Set<Move>> PRESSED = new HashMap<>();
    /**
     * Fixed modifier id, so adding the Vacuum Blade reach bonus twice finds the existing modifier
     * instead of stacking, and removal can target it exactly.
     */
    private static final UUID REACH = UUID.fromString("d83f7d87-2cc9-4860-9035-e4475a76f909");

    /**
     * True only for ids that match a Move constant name in lowercase.
     */
    static boolean handles(String id) { return MOVES.containsKey(id); }

    /**
     * Scans both queues so that a cast made this tick but not yet merged still counts. Only casts
     * whose age is below their duration are tested.
     */
    static boolean incoming(Mob defender) {
        for (List<Cast> list : List.of(ACTIVE, PENDING)) {
            for (Cast c : list) {
                if (c.age < c.duration
                        && NpcSupplementalJutsus.incomingJutsu(defender, c.owner, c.pos, c.velocity)) {
                    return true;
                }
            }
        }
        return false;
    }

    private WindReleaseJutsus() {}

    /**
     * Turns ability toggles into casts. Only the END phase for server players is handled.
     */
    @SubscribeEvent
    public static void input(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p))
            return;
        // If the player fails either state check, all of their casts, pressed state and reach
        // bonus are removed.
        if (!p.m_6084_() || p.m_5833_()) { clear(p); return; }
        Set<Move> pressed = PRESSED.computeIfAbsent(p.m_20148_(), id -> EnumSet.noneOf(Move.class));
        IPowerHolder holder = FiftyJutsuEvents.holder(p, "chakra");
        for (Move m : Move.values()) {
            AbilityInstance a = holder == null ? null : holder.getAbilities().get(m.id());
            // A move fires only when pressed.add succeeds, meaning it was not down last tick.
            // Holding the toggle on casts once, and switching it off re-arms it.
            boolean down = a != null && a.isUnlocked() && a.isEnabled();
            if (down && pressed.add(m)) cast(p, m);
            if (!down) pressed.remove(m);
        }
    }

    /**
     * Returns true only when the move was executed and paid for. Callers outside input, such as
     * NPC code, go through the same cooldown, chakra, weapon and cap checks.
     */
    static boolean cast(LivingEntity p, Move m) {
        IPowerHolder h = FiftyJutsuEvents.holder(p, "chakra");
        AbilityInstance a = h == null ? null : h.getAbilities().get(m.id());
        // Requires the ability to exist and be unlocked, but not enabled, so non-input callers can
        // cast without toggling it.
        if (!p.m_6084_() || p.m_5833_() || a == null || !a.isUnlocked()) return false;
        String key = "galdetra:wind_cooldown_" + m.id();
        // The key holds the absolute time at which the move is ready again. A missing key reads as
        // whatever default the getter returns, and no message is sent while cooling down.
        if (p.getPersistentData().m_128454_(key) > p.m_9236_().m_46467_()) return false;
        EnergyBar energy = h.getEnergyBars().get("chakra");
        int cost = JutsuMastery.cost(p, "chakra", m.id(), m.cost);
        // The check uses YachihokoJutsus.available, but the deduction below subtracts from this
        // energy bar directly.
        if (energy == null || YachihokoJutsus.available(p) < cost)
            return fail(p, "Not enough chakra (" + cost + " required).");
        if (m == Move.VACUUM_BLADE && !weapon(p.m_21205_()))
            return fail(p, "Hold a melee weapon to coat its edge with wind chakra.");
        // Caps each caster at 48 live casts across both queues. Over the cap the call fails
        // silently and spends nothing.
        if (ACTIVE.stream().filter(c -> c.owner == p).count()
                + PENDING.stream().filter(c -> c.owner == p).count() >= 48L) return false;
        // Chakra is deducted and the cooldown set only after execute has queued the casts, so a
        // rejected request above costs nothing.
        execute(p, m); energy.set(energy.get() - cost);
        p.getPersistentData().m_128356_(key, p.m_9236_().m_46467_() + m.cooldown);
        SharinganJutsuCopying.performed(p, "chakra", m.id());
        // All four rasengan-type moves, including both shuriken, broadcast through TaijutsuNetwork
        // with the value 110.
        if (m.rasen() || m == Move.WIND_RELEASE_RASENGAN
                || m == Move.LIGHTNING_RELEASE_RASENGAN || m == Move.WATER_RELEASE_RASENGAN) {
            TaijutsuNetwork.broadcast(p, 110);
        }
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_11893_, SoundSource.PLAYERS, 0.6f, 1.5f);
        return true;
    }

    /**
     * Maps each move to its casts. mouth sits 0.16 below the eye point, and side is a sideways
     * axis used to fan out multi-bolt moves.
     */
    private static void execute(LivingEntity p, Move m) {
        Vec3 mouth = p.m_146892_().m_82520_(0, -0.16, 0), look = p.m_20154_();
        Vec3 side = side(look);
        switch (m) {
            // The blade is a 240-tick field that remembers the exact held stack. The reach bonus
            // added here is removed in dispose when the cast ends.
            case VACUUM_BLADE -> { Cast c = field(p, m, hand(p), 240); c.weapon = p.m_21205_(); reach(p, true); }
            case WIND_CUTTER, VACUUM_WAVE -> bolt(p, m, mouth, look.m_82490_(m == Move.WIND_CUTTER ? 1.8 : 1.8),
                    m == Move.WIND_CUTTER ? 12f : 14f, m == Move.WIND_CUTTER ? 1.1 : 2.2, 0);
            // Six bolts with sideways offsets (i % 3 - 1) * .08, giving -0.08, 0, 0.08, -0.08, 0,
            // 0.08. Delays are i * 3, that is 0, 3, 6, 9, 12 and 15 ticks, so they leave as two
            // staggered fans.
            case VACUUM_SERIAL_WAVES -> { for (int i = 0; i < 6; i++) bolt(p, m, mouth, look.m_82549_(side.m_82490_((i % 3 - 1) * .08)).m_82541_().m_82490_(2), 8f, 1.6, i * 3); }
            // Five bolts offset by (i - 2) * .045, from -0.09 to 0.09, with delays 0, 2, 4, 6 and
            // 8 ticks.
            case VACUUM_SPHERE -> { for (int i = 0; i < 5; i++) bolt(p, m, mouth, look.m_82549_(side.m_82490_((i - 2) * .045)).m_82541_().m_82490_(2.5), 7f, .15, i * 2); }
            case VACUUM_GREAT_SPHERE -> bolt(p, m, mouth, look.m_82490_(1.6), 24f, 1.0, 0);
            // Launches after a 6-tick charge at the hand, and its range is cut to 12.
            case SPIRALLING_WIND_BALL -> { Cast c = bolt(p, m, hand(p), look.m_82490_(2.2), 18f, .6, 6); c.range = 12; }
            case WIND_DRAGON_ATTACK -> bolt(p, m, mouth, look.m_82490_(1.15), 20f, 1.2, 0);
            case WIND_RELEASE_RASENGAN, LIGHTNING_RELEASE_RASENGAN, WATER_RELEASE_RASENGAN -> bolt(p, m, hand(p), look.m_82490_(1.65), 20f, .55, 12);
            case RASENSHURIKEN, BIG_BALL_RASENSHURIKEN -> bolt(p, m, hand(p), look.m_82490_(1.65),
                    m == Move.RASENSHURIKEN ? 28f : 36f, m == Move.RASENSHURIKEN ? .9 : 1.5, 8);
            // The .range assignments rely on bolt returning the queued Cast. The default range
            // stays 28 when none is set.
            case WIND_CAST_NET -> bolt(p, m, hand(p), look.m_82490_(0.85), 18f, 1.0, 0).range = 20;
            case GREAT_SICKLE_WEASEL -> bolt(p, m, hand(p), look.m_82490_(0.80), 26f, 1.0, 0).range = 20;
            case OPEN_DESTRUCTION -> bolt(p, m, mouth, look.m_82490_(0.90), 28f, 1.0, 12).range = 30;
            case GREAT_BREAKTHROUGH -> bolt(p, m, mouth, look.m_82490_(1.0), 8f, 0.7, 0).range = 18;
            case GALE_PALM -> bolt(p, m, hand(p), look.m_82490_(1.0), 6f, .6, 0).range = 7;
            // Claw moves are fields with no velocity: 18 ticks for the plain palm and 32 for the
            // gale version, driven by claw each tick.
            case BEAST_WAVE_PALM, BEAST_WAVE_GALE_PALM -> field(p, m, hand(p), m == Move.BEAST_WAVE_PALM ? 18 : 32);
            case DUST_CLOUD -> field(p, m, mouth, 60);
            // The updraft point is two units ahead of the caster after the vertical part of look
            // is multiplied by zero.
            case UPDRAFT -> field(p, m, p.m_20182_().m_82549_(look.m_82542_(1, 0, 1).m_82490_(2)), 20);
            case FLOWER_SCATTERING_DANCE -> field(p, m, p.m_20182_().m_82549_(look.m_82490_(2)), 120);
        }
    }

    /**
     * Creates a cast and queues it in PENDING. Callers add velocity, damage or burst settings
     * afterwards.
     */
    private static Cast field(LivingEntity p, Move m, Vec3 pos, int ticks) {
        Cast c = new Cast(p, m, pos, ticks); PENDING.add(c); return c;
    }

    /**
     * Duration is 50 + delay, so a bolt has 50 ticks of flight after its charge. For example, a
     * 12-tick rasengan lives 62 ticks.
     */
    private static Cast bolt(LivingEntity p, Move m, Vec3 from, Vec3 velocity, float damage, double size, int delay) {
        Cast c = field(p, m, from, 50 + delay); c.velocity = velocity; c.damage = damage; c.size = size; c.delay = delay; return c;
    }

    /**
     * Every server level's END tick advances the shared lists, and tickEffects ignores casts of
     * other levels.
     */
    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent e) {
        if (e.phase == TickEvent.Phase.END && e.level instanceof ServerLevel l) tickEffects(l);
    }

    /**
     * Merge first, then update. A cast created during this pass waits in PENDING until the next
     * level tick.
     */
    static void tickEffects(ServerLevel l) {
        ACTIVE.addAll(PENDING); PENDING.clear();
        ACTIVE.removeIf(c -> {
            // Returning false keeps casts that belong to another level. They are updated when that
            // level ticks.
            if (c.level != l) return false;
            if (update(c)) return false;
            dispose(c); return true;
        });
    }

    private static boolean update(Cast c) {
        // Opens a FullCounter scope for the whole update, including any damage dealt inside it.
        try (FullCounter.Scope fullCounterSource = FullCounter.source(c.owner, c)) {
            // age is increased before the comparison, so a cast runs for ticks 1 through duration.
            // A cast whose duration was set to 0 by absorb ends on its next update.
            if (++c.age > c.duration || !c.owner.m_6084_() || c.owner.m_213877_() || c.owner.m_5833_()
                    || c.owner.m_9236_() != c.level || !c.level.m_46805_(BlockPos.m_274446_(c.pos))) return false;
            // Runs only for casts that were never redirected and whose owner is a player. While it
            // runs, the cast ends as soon as the ability is missing, or is not bought when a
            // bought property exists, or is otherwise not unlocked.
            if (c.counterScale == 1.0f && c.redRinneganScale == 1.0f
                    && c.owner instanceof ServerPlayer p) {
                IPowerHolder h = FiftyJutsuEvents.holder(p, "chakra");
                AbilityInstance a = h == null ? null : h.getAbilities().get(c.move.id());
                if (a == null) return false;
                // When the ability has a BOUGHT property, that flag alone decides, and isUnlocked
                // is not consulted.
                if (a.getPropertyManager().isRegistered(BuyableCondition.BOUGHT)) {
                    if (!Boolean.TRUE.equals(a.getProperty(BuyableCondition.BOUGHT))) return false;
                } else if (!a.isUnlocked()) {
                    return false;
                }
            }
        // Burst casts are stationary spheres from a shuriken impact. Each entity can be damaged
        // only once per burst through the hits set.
        if (c.burst) {
            // The radius reaches full size at age 8. Worked example for the small shuriken: at age
            // 4 it is 4 * 0.5 = 2, and from age 8 onward it stays 4.
            double radius = ((c.move == Move.BIG_BALL_RASENSHURIKEN) ? 6 : 4) * Math.min(1, c.age / 8.0);
            shape(c, JutsuVisuals.Shape.WIND_GUST, c.pos, radius);
            shape(c, JutsuVisuals.Shape.ORB, c.pos, radius * 0.6);
            for (LivingEntity e : enemies(c, c.pos, radius)) {
                if (c.hits.add(e.m_20148_())) { hit(c, e, c.damage, 0); effect(e, MobEffects.f_19597_, 40, 1); }
            }
            return true;
        }
        // Charge phase: the cast stays at the hand and grows visually, but deals no damage until
        // age exceeds delay.
        if (c.age <= c.delay) {
            // Grows linearly with a floor of 0.2. Example for a rasengan (size .55, delay 12): at
            // age 6 it is .55 * 6 / 12 = .275. max(1, delay) prevents division by zero when delay
            // is 0.
            double size = Math.max(0.2, (c.move.rasen() ? rasenshurikenSize(c.move) : c.size) * c.age / Math.max(1, c.delay));
            if (c.move == Move.WATER_RELEASE_RASENGAN) {
                JutsuVisuals.rightHand(c.owner, JutsuVisuals.Shape.RASENGAN, hand(c.owner), 0x123A96, size);
            } else if (c.move == Move.LIGHTNING_RELEASE_RASENGAN) {
                JutsuVisuals.rightHand(c.owner, JutsuVisuals.Shape.RASENGAN, hand(c.owner), 0xFFFFFF, size);
            } else if (c.move == Move.WIND_RELEASE_RASENGAN) {
                JutsuVisuals.rightHand(c.owner, JutsuVisuals.Shape.RASENGAN, hand(c.owner), 0x39D353, size);
            } else if (c.move.rasen()) {
                JutsuVisuals.rightHand(c.owner, JutsuVisuals.Shape.RASENSHURIKEN, hand(c.owner), 0xD5F7ED, size);
            } else {
                shape(c, JutsuVisuals.Shape.WIND_GUST, hand(c.owner), size);
            }
            return true;
        }
        // Any cast with a velocity, including bursts once they pass the check above, is handled
        // entirely by projectile.
        if (c.velocity != null) return projectile(c);
        if (c.move == Move.VACUUM_BLADE) {
            // Compares stack identity, so swapping to another item, even an equal one, ends the
            // blade.
            if (c.weapon != c.owner.m_21205_() || !weapon(c.weapon)) return false;
            Vec3 hand = hand(c.owner); line(c, hand, hand.m_82549_(c.owner.m_20154_().m_82490_(1.25)), .09); return true;
        }
        if (c.move.claw()) { claw(c); return true; }
        switch (c.move) {
            // Sprays five vortices at 2, 4, 6, 8 and 10 units along the current look, each clipped
            // against blocks. Damage is applied only every tenth tick.
            case DUST_CLOUD -> {
                Vec3 mouth = c.owner.m_146892_().m_82520_(0, -.16, 0), look = c.owner.m_20154_();
                for (int i = 1; i <= 5; i++) {
                    Vec3 end = clip(c.owner, mouth, mouth.m_82549_(look.m_82490_(i * 2))).m_82450_();
                    shape(c, JutsuVisuals.Shape.VORTEX, end, .3 + i * .25);
                }
                if (c.age % 10 == 0) for (LivingEntity e : enemies(c, mouth, 10)) {
                    Vec3 v = e.m_20191_().m_82399_().m_82546_(mouth);
                    // Only enemies whose normalized offset from the mouth scores above .85 against
                    // the look vector take the 3 damage and the effect.
                    if (v.m_82541_().m_82526_(look) > .85) { hit(c, e, 3, .2); effect(e, MobEffects.f_19610_, 40, 0); }
                }
            }
            // Each enemy in the 3-unit sphere is hit and lifted once for the whole cast, because
            // of the hits set.
            case UPDRAFT -> {
                shape(c, JutsuVisuals.Shape.VORTEX, c.pos.m_82520_(0, 1, 0), 2.5);
                for (LivingEntity e : enemies(c, c.pos, 3)) if (c.hits.add(e.m_20148_())) {
                    hit(c, e, 5, 0); motion(e, e.m_20184_().m_82520_(0, .8, 0));
                }
            }
            // The vortex chases a point 18 units ahead of the eyes, clipped by blocks. It moves at
            // most .35 per tick and is pulled .01 back from whatever it clipped into.
            case FLOWER_SCATTERING_DANCE -> {
                Vec3 desired = clip(c.owner, c.owner.m_146892_(), c.owner.m_146892_().m_82549_(c.owner.m_20154_().m_82490_(18))).m_82450_();
                Vec3 delta = desired.m_82546_(c.pos); Vec3 next = c.pos.m_82549_(delta.m_82541_().m_82490_(Math.min(.35, delta.m_82553_())));
                c.pos = clip(c.owner, c.pos, next).m_82450_().m_82546_(delta.m_82541_().m_82490_(.01));
                // The cast ends once this value, measured from the owner's position, exceeds 625.
                if (c.pos.m_82557_(c.owner.m_20182_()) > 625) return false;
                shape(c, JutsuVisuals.Shape.VORTEX, c.pos, 2.5); shape(c, JutsuVisuals.Shape.PETALS, c.pos, 2.5);
                // Every tenth tick, enemies within 2.5 take 4 damage, with no hits set, so the
                // same target can be struck repeatedly. They also get a sideways swirl velocity
                // plus a pull toward the vortex.
                if (c.age % 10 == 0) for (LivingEntity e : enemies(c, c.pos, 2.5)) {
                    hit(c, e, 4, 0); Vec3 v = c.pos.m_82546_(e.m_20182_());
                    motion(e, new Vec3(-v.f_82481_ * .12, .18, v.f_82479_ * .12).m_82549_(v.m_82490_(.08)));
                }
            }
            default -> { return false; }
        }
        return true;
        }
    }

    /**
     * Chooses the shape used both for drawing and for collision bounds. Moves not listed, such as
     * the lightning rasengan and the sphere moves, use the gust shape.
     */
    private static JutsuVisuals.Shape projectileShape(Cast c) {
        return switch (c.move) {
            case WIND_CUTTER, VACUUM_WAVE, VACUUM_SERIAL_WAVES ->
                    JutsuVisuals.Shape.WIND_BLADE;
            case WIND_DRAGON_ATTACK ->
                    JutsuVisuals.Shape.WIND_DRAGON_BULLET;
            case WIND_RELEASE_RASENGAN, WATER_RELEASE_RASENGAN ->
                    JutsuVisuals.Shape.RASENGAN;
            case RASENSHURIKEN, BIG_BALL_RASENSHURIKEN ->
                    JutsuVisuals.Shape.RASENSHURIKEN;
            case WIND_CAST_NET ->
                    JutsuVisuals.Shape.WIND_NET;
            default -> JutsuVisuals.Shape.WIND_GUST;
        };
    }

    /**
     * Widening moves grow with distance travelled, skip the launch lift, use plain block clipping
     * and always pierce.
     */
    private static boolean widening(Cast c) {
        return switch (c.move) {
            case WIND_CAST_NET, GREAT_SICKLE_WEASEL, OPEN_DESTRUCTION,
                    GREAT_BREAKTHROUGH, GALE_PALM -> true;
            default -> false;
        };
    }

    /**
     * Widening moves grow as 0.6 + 0.2 per unit travelled, capped at 4, or 7 for Open Destruction.
     * Example: after 10 units the size is 2.6. The cap of 4 is reached at 17 units.
     */
    private static double visualSize(Cast c, double distance) {
        return c.move.rasen() ? rasenshurikenSize(c.move)
                : widening(c)
                ? Math.min(c.move == Move.OPEN_DESTRUCTION ? 7.0 : 4.0,
                0.6 + distance * 0.2)
                : c.size;
    }

    /**
     * Advances a bolt by one velocity step. It returns false when the bolt stops, hits something
     * non-piercing, is captured by a redirect hook, or meets a barrier.
     */
    private static boolean projectile(Cast c) {
        // Clearance is 0 for widening moves, so their steering and launch get no extra room for
        // the visual.
        double clearance = widening(c) ? 0
                : JutsuVisualBounds.projectileClearance(projectileShape(c), c.velocity,
                visualSize(c, c.origin.m_82554_(c.pos)));
        // Steering runs every tick toward the target fixed at creation, before any sizes are
        // computed from the new velocity.
        c.velocity = NpcJutsuCasting.trackVelocity(c.owner, c.trackingTarget, c.pos, c.velocity, clearance);
        double initialSize = visualSize(c, c.origin.m_82554_(c.pos.m_82549_(c.velocity)));
        double initialRadius = JutsuVisualBounds.projectileRadius(
                projectileShape(c), initialSize);
        double launchRadius = c.move.rasen()
                ? RasenshurikenCollision.verticalRadius(c.velocity, initialSize)
                : initialRadius;
        // Only on the first moving tick, which is age delay + 1. The bolt is lifted clear of the
        // ground, and origin is moved by the same offset so the travelled distance and range are
        // unchanged.
        if (c.age == c.delay + 1 && !widening(c)) {
            Vec3 launch = ElementalVisualBounds.liftAboveGround(
                    c.owner, c.pos, Math.max(launchRadius, clearance));
            c.origin = c.origin.m_82549_(launch.m_82546_(c.pos));
            c.pos = launch;
            c.velocity = NpcJutsuCasting.launchVelocity(
                    c.owner, c.trackingTarget, c.pos, c.velocity, clearance);
        }
        // counterEnd is where this tick's step would stop at a wall. The three capture hooks below
        // test only the segment up to it.
        Vec3 counterEnd = widening(c)
                ? clip(c.owner, c.pos, c.pos.m_82549_(c.velocity)).m_82450_()
                : JutsuVisualBounds.projectileWall(c.level, c.owner, projectileShape(c),
                c.pos, c.pos.m_82549_(c.velocity), visualSize(c,
                c.origin.m_82554_(c.pos.m_82549_(c.velocity)))).m_82450_();
        // Each capture hook takes over the same Cast: the new owner, start and direction replace
        // the old ones, age, delay and hits reset, and duration is at least 60. The first original
        // owner is kept as the source while the scale doubles on each capture, so two captures
        // give 4. The cast is re-queued in PENDING, and the false returned here removes it from
        // ACTIVE this tick, so it never sits in both lists.
        if (MomoshikiRedRinnegan.capture(c.owner, c.pos, counterEnd, initialRadius,
                (p, start, direction) -> {
            LivingEntity original = c.owner;
            if (c.redRinneganSource == null) {
                c.redRinneganSource = original;
            }
            c.redRinneganScale *= 2f;
            c.owner = p;
            c.origin = start;
            c.direction = direction;
            c.pos = start;
            c.velocity = direction.m_82490_(Math.max(0.6, c.velocity.m_82553_()));
            c.age = 0;
            c.delay = 0;
            c.duration = Math.max(60, c.duration);
            c.hits.clear();
            c.caught = null;
            PENDING.add(c);
            return true;
        })) {
            return false;
        }
        // Same takeover as above, but recorded in the counter fields. strength then routes damage
        // through FullCounter.strength with counterScale.
        if (AdvancedJutsuEvents.absorbFireBolt(c.owner, c.pos, counterEnd, initialRadius,
                (p, start, direction) -> {
            LivingEntity original = c.owner;
            if (c.counterSource == null) {
                c.counterSource = original;
            }
            c.counterScale *= 2f;
            c.owner = p;
            c.origin = start;
            c.direction = direction;
            c.pos = start;
            c.velocity = direction.m_82490_(Math.max(0.6, c.velocity.m_82553_()));
            c.age = 0;
            c.delay = 0;
            c.duration = Math.max(60, c.duration);
            c.hits.clear();
            c.caught = null;
            PENDING.add(c);
            return true;
        })) {
            return false;
        }
        // A third hook with the same takeover, also writing counterSource and counterScale, so the
        // doubling stacks with the absorb hook above.
        if (FullCounter.capture(c.owner, c.pos, counterEnd, initialRadius,
                (p, start, direction) -> {
            LivingEntity original = c.owner;
            if (c.counterSource == null) {
                c.counterSource = original;
            }
            c.counterScale *= 2f;
            c.owner = p;
            c.origin = start;
            c.direction = direction;
            c.pos = start;
            c.velocity = direction.m_82490_(Math.max(0.6, c.velocity.m_82553_()));
            c.age = 0;
            c.delay = 0;
            c.duration = Math.max(60, c.duration);
            c.hits.clear();
            c.caught = null;
            PENDING.add(c);
            return true;
        })) {
            return false;
        }
        // Sizes are recomputed for the step end, so widening moves collide with the size they
        // reach at the end of this tick.
        Vec3 from = c.pos, end = from.m_82549_(c.velocity);
        double traveled = c.origin.m_82554_(end), size = visualSize(c, traveled);
        double radius = JutsuVisualBounds.projectileRadius(projectileShape(c), size);
        BlockHitResult wall = widening(c) ? clip(c.owner, from, end)
                : JutsuVisualBounds.projectileWall(c.level, c.owner, projectileShape(c), from, end, size);
        end = wall.m_82450_();
        // A water barrier anywhere on the step ends the bolt outright, without impact.
        Vec3 barrier = WaterReleaseJutsus.barrierHit(c.owner, from, end);
        if (barrier != null) return false;
        boolean widening = widening(c);
        // Piercing bolts damage everyone along their path and keep flying. All others stop at the
        // first valid victim.
        boolean piercing = widening || c.move == Move.WIND_DRAGON_ATTACK
                || c.move == Move.WIND_CUTTER || c.move == Move.VACUUM_WAVE
                || c.move == Move.VACUUM_SERIAL_WAVES;
        List<LivingEntity> victims = c.level.m_6443_(LivingEntity.class,
                JutsuVisualBounds.projectileSearch(projectileShape(c), from, end, size),
                e -> enemy(c.owner, e) && !c.hits.contains(e.m_20148_()));
        // Sorted nearest first, so a non-piercing bolt always strikes the closest target it
        // actually touches.
        victims.sort(Comparator.comparingDouble(e -> e.m_20238_(from)));
        for (LivingEntity e : victims) {
            Optional<Vec3> contact = JutsuVisualBounds.projectileContact(
                    e.m_20191_(), projectileShape(c), from, end, size);
            // A victim counts only if the shape touches its box and blocks clear both the line
            // from this step's start and the line from the launch origin.
            if (contact.isEmpty()
                    || !clear(c.owner, from, e.m_20191_().m_82399_())
                    || !clear(c.owner, c.origin, e.m_20191_().m_82399_())) {
                continue;
            }
            // Water rasengan remembers the victim for the prison in impact. The impact point is
            // the contact point, falling back to the step start.
            if (!piercing) { if (c.move == Move.WATER_RELEASE_RASENGAN) c.caught = e; c.pos = contact.orElse(from); impact(c); return false; }
            c.hits.add(e.m_20148_());
            float damage = c.damage;
            // Horizontal push strength per move. Unlisted piercing moves use .15.
            double d = switch (c.move) { case WIND_DRAGON_ATTACK, GREAT_SICKLE_WEASEL -> .6; case OPEN_DESTRUCTION, GREAT_BREAKTHROUGH -> 1.6; case GALE_PALM -> .9; default -> .15; };
            hit(c, e, damage, d);
        }
        // Gale Palm boosts the owner's own projectiles, and Great Sickle Weasel deflects enemy
        // projectiles, within the step's box widened by the bounds radius.
        if (c.move == Move.GALE_PALM || c.move == Move.GREAT_SICKLE_WEASEL)
            projectiles(c, from, end, radius, c.move == Move.GALE_PALM);
        JutsuVisuals.Shape form = projectileShape(c);
        if (c.move != Move.LIGHTNING_RELEASE_RASENGAN) {
            // Colour priority: a red-rinnegan redirect wins over a counter redirect, which wins
            // over the element colour. The lightning rasengan draws no trail.
            JutsuVisuals.send(c.owner, form, from, end,
                    c.redRinneganScale > 1.0f ? 0xFF3028
                            : c.counterScale > 1.0f ? 0xB45CFF
                            : c.move == Move.WATER_RELEASE_RASENGAN ? 0x123A96
                            : c.move == Move.WIND_RELEASE_RASENGAN ? 0x39D353
                            : 0xD5F7ED, size, 2);
        }
        // Moves to the clipped end. On a block hit or once the range is reached the bolt ends, and
        // a non-piercing one impacts .05 back along its velocity, on the near side of the wall.
        c.pos = end; if (wall.m_6662_() != HitResult.Type.MISS || traveled >= c.range) { if (!piercing) { c.pos = end.m_82546_(c.velocity.m_82541_().m_82490_(.05)); impact(c); } return false; } return true;
    }

    private static float rasenshurikenSize(Move move) {
        return move == Move.BIG_BALL_RASENSHURIKEN ? 3.0f : 1.0f;
    }

    /**
     * Applies the end-of-flight effect for non-piercing bolts. Only the shuriken branch defers
     * damage, into a new burst cast.
     */
    private static void impact(Cast c) {
        if (c.move == Move.WATER_RELEASE_RASENGAN) {
            JutsuVisuals.send(c.owner, JutsuVisuals.Shape.RASENGAN, c.pos, c.pos, 0x123A96, 1.2, 8);
            // The prison is applied only if the damage call reported a hit and the victim still
            // passes the state check.
            if (c.caught != null && damage(c, c.caught, c.damage) && c.caught.m_6084_()) {
                WaterReleaseJutsus.rasenganPrison(c.owner, c.caught);
            }
        } else if (c.move == Move.LIGHTNING_RELEASE_RASENGAN) {
            JutsuVisuals.send(c.owner, JutsuVisuals.Shape.RASENGAN, c.pos, c.pos, 0xFFFFFF, 1.4, 8);
            // Five lightning rays spaced 2π/5 apart, that is 72°, alternately tilted up by .6 and
            // down by .4.
            for (int i = 0; i < 5; i++) {
                double angle = i * Math.PI * 2.0 / 5.0;
                JutsuVisuals.send(c.owner, JutsuVisuals.Shape.LIGHTNING, c.pos,
                        c.pos.m_82520_(Math.cos(angle), i % 2 == 0 ? .6 : -.4, Math.sin(angle)),
                        0xFFFFFF, .08, 6);
            }
            for (LivingEntity e : enemies(c, c.pos, 2.0)) hit(c, e, c.damage, 1.2);
        } else if (c.move == Move.WIND_RELEASE_RASENGAN) {
            JutsuVisuals.send(c.owner, JutsuVisuals.Shape.RASENGAN, c.pos, c.pos, 0x39D353, 1.4, 8);
            JutsuVisuals.send(c.owner, JutsuVisuals.Shape.WIND_GUST, c.pos, c.pos, 0x79ED94, 2.0, 8);
            for (LivingEntity e : enemies(c, c.pos, 2.0)) hit(c, e, c.damage, 1.2);
        } else if (c.move.rasen()) {
            // The burst inherits both redirect source/scale pairs, so its damage keeps any counter
            // or red-rinnegan scaling from the flight.
            Cast b = field(c.owner, c.move, c.pos, 20);
            b.burst = true; b.damage = c.move == Move.BIG_BALL_RASENSHURIKEN ? 36f : 28f;
            b.counterSource = c.counterSource; b.counterScale = c.counterScale;
            b.redRinneganSource = c.redRinneganSource; b.redRinneganScale = c.redRinneganScale;
        } else {
        // Blast radius 3 for the great sphere, 1.5 for the spiralling ball, and 0.5 for every
        // other move reaching this branch.
        double radius = c.move == Move.VACUUM_GREAT_SPHERE ? 3.0
                : c.move == Move.SPIRALLING_WIND_BALL ? 1.5 : 0.5;
        shape(c, JutsuVisuals.Shape.WIND_GUST, c.pos, radius);
        for (LivingEntity e : enemies(c, c.pos, radius)) hit(c, e, c.damage, c.move == Move.VACUUM_GREAT_SPHERE ? 1.2 : .3);
        }
    }

    /** Fires an Open Destruction blast from the owner's mouth in the given direction. */
    static void pressureBlast(LivingEntity owner, Vec3 direction) {
        // Requires a server level. The bolt uses the same numbers as the Open Destruction case in
        // execute, but skips cost, cooldown and the cast cap.
        if (!(owner.m_9236_() instanceof ServerLevel)) return;
        bolt(owner, Move.OPEN_DESTRUCTION, owner.m_146892_().m_82520_(0, -.16, 0),
                direction.m_82541_().m_82490_(.9), 28f, 1.0, 12).range = 30;
    }

    /** Spawns a stationary Rasenshuriken burst at the given position. */
    static void rasenshurikenImpact(LivingEntity owner, Vec3 pos, boolean big) {
        // No cost or cooldown, and no redirect scaling, since the new cast's source/scale fields
        // keep their defaults.
        if (!(owner.m_9236_() instanceof ServerLevel)) return;
        Cast c = field(owner, big ? Move.BIG_BALL_RASENSHURIKEN : Move.RASENSHURIKEN, pos, 20);
        c.burst = true; c.damage = big ? 36f : 28f;
    }

    /**
     * Extends a wind claw from the hand. Enemies at the tip are damaged once each, and the gale
     * version grabs its first victim and drags it along.
     */
    private static void claw(Cast c) {
        Vec3 start = hand(c.owner), look = c.owner.m_20154_();
        double reach = c.move == Move.BEAST_WAVE_GALE_PALM ? 12 : 8;
        // The reach ramps in over 8 ticks and retracts over the last 6. Example for duration 18:
        // age 4 gives 0.5 * 1 = 0.5, and age 16 gives 1 * (3 / 6) = 0.5.
        double extension = Math.min(1, c.age / 8.0) * Math.min(1, (c.duration - c.age + 1) / 6.0);
        Vec3 end = clip(c.owner, start, start.m_82549_(look.m_82490_(reach * extension))).m_82450_();
        line(c, start, end, .14); shape(c, JutsuVisuals.Shape.WIND_CLAW, end, c.move == Move.BEAST_WAVE_GALE_PALM ? 1.3 : .9);
        // The tip hitbox is a 1.5 sphere, and the hits set limits each victim to one hit per cast.
        for (LivingEntity e : enemies(c, end, 1.5)) if (c.hits.add(e.m_20148_())) {
            hit(c, e, c.move == Move.BEAST_WAVE_GALE_PALM ? 22 : 16, .10);
            if (c.move == Move.BEAST_WAVE_GALE_PALM && c.caught == null) c.caught = e;
        }
        // The grab holds while the victim is still an enemy, the value measured against the tip is
        // below 9, and blocks don't cover the view from the hand. Otherwise it is released for
        // good.
        if (c.caught != null && enemy(c.owner, c.caught) && c.caught.m_20238_(end) < 9 && clear(c.owner, start, c.caught.m_20191_().m_82399_())) {
            motion(c.caught, end.m_82546_(c.caught.m_20191_().m_82399_()).m_82490_(.2));
            effect(c.caught, MobEffects.f_19597_, 5, 2);
        } else c.caught = null;
        // The gale claw also deflects enemy projectiles along its arm.
        if (c.move == Move.BEAST_WAVE_GALE_PALM) projectiles(c, start, end, .9, false);
    }

    /**
     * Each projectile is handled at most once per cast through the projectiles set. In boost mode
     * only the owner's projectiles are sped up, and in the other mode only enemy projectiles are
     * pushed away.
     */
    private static void projectiles(Cast c, Vec3 from, Vec3 end, double radius, boolean boost) {
        for (Projectile p : c.level.m_45976_(Projectile.class, new AABB(from, end).m_82400_(radius))) {
            // Line of sight is checked before add, so a projectile hidden behind blocks is not
            // marked and can still be handled on a later tick.
            if (!clear(c.owner, from, p.m_20182_()) || !c.projectiles.add(p.m_20148_())) continue;
            if (boost) {
                // The persistent flag limits a projectile to one boost across all casts.
                if (p.m_19749_() != c.owner || p.getPersistentData().m_128471_("galdetra:gale_boost")) continue;
                Vec3 v = p.m_20184_();
                // Only projectiles already moving, and roughly along the cast's creation direction
                // (score at least .5), are boosted: speed ×1.5, capped at 4.
                if (v.m_82556_() < .001 || v.m_82541_().m_82526_(c.direction) < .5) continue;
                motion(p, v.m_82541_().m_82490_(Math.min(4, v.m_82553_() * 1.5)));
                p.getPersistentData().m_128379_("galdetra:gale_boost", true);
            }
            else if (p.m_19749_() instanceof LivingEntity other && enemy(c.owner, other)) {
                // The projectile is pushed away from the owner's eyes at its current speed, with
                // at least .5.
                Vec3 outward = p.m_20182_().m_82546_(c.owner.m_146892_()).m_82541_();
                motion(p, outward.m_82490_(Math.max(.5, p.m_20184_().m_82553_())));
            }
        }
    }

    /**
     * Cancels enemy bolts, not fields, that lie inside the box along from-to widened by radius and
     * are in view from from. Setting duration to 0 makes them end without impact on their next
     * update. Returns how many were caught.
     */
    static int absorb(LivingEntity owner, Vec3 from, Vec3 to, double radius) {
        int count = 0;
        for (List<Cast> list : List.of(ACTIVE, PENDING)) for (Cast c : list)
            if (c.velocity != null && c.duration > c.age && c.level == owner.m_9236_()
                    && enemy(owner, c.owner)
                    && new AABB(from, to).m_82400_(radius).m_82390_(c.pos)
                    && clear(owner, from, c.pos)) { c.duration = 0; count++; }
        return count;
    }

    /**
     * Runs at lowest priority, after other handlers have adjusted or cancelled the event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void melee(LivingHurtEvent e) {
        // Only damage of the DamageTypes.f_268464_ type dealt directly by a server player to an
        // enemy qualifies.
        if (e.isCanceled() || e.getAmount() <= 0
                || !e.getSource().m_276093_(DamageTypes.f_268464_)
                || !(e.getSource().m_7640_() instanceof ServerPlayer p)
                || !enemy(p, e.getEntity())) return;
        // The first live Vacuum Blade of this player, still holding the same stack, adds the
        // affinity-scaled wind bonus once and stops.
        for (List<Cast> list : List.of(ACTIVE, PENDING)) for (Cast c : list)
            if (c.owner == p && c.move == Move.VACUUM_BLADE && c.age < c.duration
                    && c.weapon == p.m_21205_() && weapon(c.weapon)) {
                float windDamage = SageModeNetwork.affinityDamage(p, e.getEntity(),
                        AbilityVisualProfile.Family.WIND, 6f);
                e.setAmount(e.getAmount() + windDamage);
                shape(c, JutsuVisuals.Shape.WIND_BLADE, e.getEntity().m_20191_().m_82399_(), .8);
                return;
            }
    }

    /**
     * A weapon is any non-empty stack whose main-hand modifiers include Attributes.f_22281_.
     */
    private static boolean weapon(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41638_(EquipmentSlot.MAINHAND).containsKey(Attributes.f_22281_);
    }

    /**
     * Quietly does nothing when the entity lacks the ForgeMod reach attribute.
     */
    private static void reach(LivingEntity p, boolean enabled) {
        var a = p.m_21051_(ForgeMod.ENTITY_REACH.get()); if (a == null) return;
        // Adds .75 only if the modifier with the fixed id is absent, so repeated blades do not
        // stack.
        if (enabled && a.m_22111_(REACH) == null) a.m_22118_(new AttributeModifier(REACH, "Wind blade reach", .75, AttributeModifier.Operation.ADDITION));
        if (!enabled) a.m_22120_(REACH);
    }

    /**
     * Sends the message only to players. It always returns false, so cast can return it directly.
     */
    private static boolean fail(LivingEntity p, String message) {
        if (p instanceof ServerPlayer player) player.m_5661_(Component.m_237113_(message), true); return false;
    }

    /**
     * Treats as enemies only targets that WaterReleaseJutsus.enemy accepts and that
     * TenTailsMadaraEntity does not mark as blocking ninjutsu from this owner.
     */
    private static boolean enemy(LivingEntity p, LivingEntity e) { return WaterReleaseJutsus.enemy(p, e) && !TenTailsMadaraEntity.blocksNinjutsu(e, p); }
    /**
     * A cube search followed by an exact closest-point distance test and a line-of-sight check
     * from the centre.
     */
    private static List<LivingEntity> enemies(Cast c, Vec3 pos, double radius) {
        return c.level.m_6443_(LivingEntity.class, new AABB(pos, pos).m_82400_(radius), e -> enemy(c.owner, e) && distanceSquared(e.m_20191_(), pos) <= radius * radius && clear(c.owner, pos, e.m_20191_().m_82399_()));
    }
    /**
     * Clamps the point into the box on each axis and returns the squared gap. Example: box x 0..1
     * and point x 3 give dx = -2, which adds 4.
     */
    private static double distanceSquared(AABB b, Vec3 p) { double x = Math.max(b.f_82288_, Math.min(b.f_82291_, p.f_82479_)) - p.f_82479_, y = Math.max(b.f_82289_, Math.min(b.f_82292_, p.f_82480_)) - p.f_82480_, z = Math.max(b.f_82290_, Math.min(b.f_82293_, p.f_82481_)) - p.f_82481_; return x*x+y*y+z*z; }

    /**
     * Knockback is applied only when the damage landed. It points horizontally away from the
     * owner, scaled by push, and adds .15 upward.
     */
    private static void hit(Cast c, LivingEntity e, float damage, double push) {
        if (damage(c, e, damage) && push > 0) {
            Vec3 v = e.m_20182_().m_82546_(c.owner.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(push); motion(e, e.m_20184_().m_82520_(v.f_82479_, .15, v.f_82481_));
        }
    }
    /**
     * Rechecks enemy status, so a target that stopped being an enemy since selection takes
     * nothing.
     */
    private static boolean damage(Cast c, LivingEntity e, float amount) {
        if (!enemy(c.owner, e)) return false;
        boolean volley = c.move == Move.VACUUM_SPHERE || c.move == Move.VACUUM_SERIAL_WAVES;
        // For volley moves the target's f_19802_ is zeroed so that each small bolt can land.
        // Afterwards it is set to the larger of the old and new value, so the volley never
        // shortens it.
        int previous = e.f_19802_; if (volley) e.f_19802_ = 0;
        boolean hit = e.m_6469_(JutsuDamage.typed(
                c.owner.m_269291_().m_269104_(c.owner, c.owner),
                AbilityVisualProfile.Family.WIND), strength(c, amount));
        // Returns whether m_6469_ accepted the damage. hit and the water prison rely on this.
        if (volley) e.f_19802_ = Math.max(previous, e.f_19802_); return hit;
    }
    /**
     * Colour comes from the move: dust and petal tints for those two fields, pale wind for
     * everything else.
     */
    private static void shape(Cast c, JutsuVisuals.Shape s, Vec3 pos, double size) { JutsuVisuals.send(c.owner, s, pos, pos, c.move == Move.DUST_CLOUD ? 0xC3B492 : c.move == Move.FLOWER_SCATTERING_DANCE ? 0xF2BBD4 : 0xD5F7ED, size, 4); }
    private static void line(Cast c, Vec3 from, Vec3 to, double size) { JutsuVisuals.send(c.owner, JutsuVisuals.Shape.LINE, from, to, 0xD5F7ED, size, 3); }
    private static Vec3 hand(LivingEntity p) { return AsuraWeapons.rightHand(p); }
    /**
     * Falls back to the x axis when the computed value is below .001, so the spreads in execute
     * always have a sideways direction.
     */
    private static Vec3 side(Vec3 v) { Vec3 s = v.m_82537_(new Vec3(0,1,0)); return s.m_82556_() < .001 ? new Vec3(1,0,0) : s.m_82541_(); }
    /**
     * Clips against block colliders and ignores fluids. The owner is passed as the context entity.
     */
    private static BlockHitResult clip(LivingEntity p, Vec3 a, Vec3 b) { return p.m_9236_().m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)); }
    private static boolean clear(LivingEntity p, Vec3 a, Vec3 b) { return clip(p, a, b).m_6662_() == HitResult.Type.MISS; }
    private static void effect(LivingEntity e, MobEffect effect, int ticks, int amplifier) { e.m_7292_(new MobEffectInstance(effect, ticks, amplifier, false, false, true)); }
    /**
     * Also sets f_19864_ after replacing the velocity.
     */
    private static void motion(Entity e, Vec3 velocity) { e.m_20256_(velocity); e.f_19864_ = true; }
    /**
     * Only the Vacuum Blade holds anything outside its Cast, namely the reach modifier.
     */
    private static void dispose(Cast c) { if (c.move == Move.VACUUM_BLADE) reach(c.owner, false); }
    /**
     * Removes the entity's casts from both queues, disposing each, and drops its pressed state and
     * reach bonus.
     */
    static void clear(LivingEntity p) { for (List<Cast> list : List.of(ACTIVE, PENDING)) list.removeIf(c -> { if (c.owner != p) return false; dispose(c); return true; }); PRESSED.remove(p.m_20148_()); reach(p, false); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { clear(e.getEntity()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { clear(e.getEntity()); }
    /**
     * Disposes every cast before clearing, so no reach modifier outlives the server run.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent e) { ACTIVE.forEach(WindReleaseJutsus::dispose); PENDING.forEach(WindReleaseJutsus::dispose); ACTIVE.clear(); PENDING.clear(); PRESSED.clear(); }
    /**
     * A red-rinnegan redirect scales mastery strength from the original caster. Otherwise
     * FullCounter.strength gets the current owner, the counter source and its scale.
     */
    private static float strength(Cast c, float base) {
        if (c.redRinneganSource != null) {
            return JutsuMastery.strength(c.redRinneganSource, "chakra", c.move.id(), base)
                    * c.redRinneganScale;
        }
        return FullCounter.strength(c.owner, c.counterSource, c.counterScale,
                c.move.id(), base);
    }
}
