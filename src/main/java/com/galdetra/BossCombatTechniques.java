/*
 * Runs timed boss techniques for mobs. request checks a move id against per-boss gates, range
 * limits, a cooldown kept in the mob's persistent data and a chakra cost, then stores a Cast for
 * that mob in ACTIVE. tick moves the cast's age through a windup of warnings, calls execute once
 * when age reaches windup, calls sustain on that tick and every later one, and calls finish after
 * windup plus the move's duration. ACTIVE and BLOOD are weak maps keyed by mob and shared by every
 * method here. Query methods such as absorbImpact, reflecting and phased let other code react to a
 * running cast.
 */
package com.galdetra;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.power.energybar.EnergyBar;

/**
 * Registered on the event bus only so that phaseDamage receives LivingAttackEvent; every other
 * method is a static helper called from elsewhere.
 */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class BossCombatTechniques {
    /**
     * Path of the ResourceLocation, under the "galdetra" namespace, that is reported through
     * AbilityPresentation.performed when a technique fires or misses.
     */
    static final String POWER = "boss_combat";

    /**
     * Each constant holds its chakra cost, its cooldown in ticks added to game time, and its
     * duration in ticks counted after windup. Declaration order matters: request treats every
     * constant from RED_RINNEGAN_ABSORPTION through MOMOSHIKI_CHAKRA_WEAPONS as a Momoshiki move
     * by ordinal, so inserting or moving a constant changes which moves are gated.
     */
    enum Move {
        TONERI_ATTRACTION(100, 160, 1), TONERI_REPULSION(130, 200, 1), TONERI_ABSORPTION(40, 80, 1),
        TONERI_GOLDEN_WHEEL(350, 280, 1), TONERI_SILVER_WHEEL(280, 220, 1), TONERI_PUPPET_CURSE(160, 240, 1),
        ISSHIKI_SHRINK(50, 140, 1), ISSHIKI_STORE(60, 100, 1), ISSHIKI_RETRIEVE(60, 80, 1), ISSHIKI_CUBES(180, 90, 1),
        ISSHIKI_PILLARS(180, 80, 1), ISSHIKI_TWIN_CRASH(260, 140, 1), ISSHIKI_ABSORPTION(40, 60, 1),
        /**
         * KINSHIKI_GROUND_SLAM's duration of 16 equals KINSHIKI_AFTERSHOCK_DELAY, so the cast
         * lives until the aftershock tick. With windup 18, the aftershock fires at age 34 and
         * finish runs on the same tick.
         */
        KINSHIKI_CHARGE(90, 180, 1), KINSHIKI_AXE_SWEEP(100, 160, 1), KINSHIKI_GROUND_SLAM(160, 260, 16),
        /**
         * The duration of 100 sets how long reflecting keeps returning true: with the default
         * windup of 10, the cast ends at age 110.
         */
        TENCHI_GYAKUTEN(100, 300, 100),
        KORIN(100, 300, 1), SUSANOO_GUARD(100, 260, 60), SUSANOO_SLASH(110, 220, 1),
        YASAKA_MAGATAMA(120, 240, 1), PROJECTILE_DEFLECTION(50, 180, 20), COCOON_GUARD(120, 280, 60),
        DRILLING_AIR_BULLET(100, 200, 1), DESERT_SEAL(140, 280, 60), KAMUI_INTANGIBILITY(80, 240, 40),
        KAMUI_REPOSITION(70, 180, 1), UCHIHA_FLAME_FORMATION(120, 300, 80), AMATERASU(120, 220, 1),
        TSUKUYOMI(140, 300, 1), AMENOTEJIKARA(140, 240, 1),
        PRETA_ABSORPTION(60, 220, 60), LIMBO(160, 320, 1), TRUTH_SEEKING_ORBS(140, 240, 1),
        SENBON_VOLLEY(30, 120, 1), WATER_NEEDLES(80, 180, 1), ICE_SPIKES(100, 220, 1),
        POISON_SENBON(60, 160, 1), PUPPET_WATER_JET(90, 180, 1), PAPER_SPEAR(60, 160, 1),
        PAPER_BINDING(90, 220, 40), SHIKIGAMI_DANCE(90, 240, 60), EARTH_GRUDGE_FEAR(90, 220, 40),
        KUSANAGI_EXTENSION(80, 180, 1), SKIN_SHEDDING(180, 500, 1), BEAST_FULL_CHARGE(100, 240, 20),
        TAIL_SWEEP(70, 180, 1), WING_STRIKE(70, 180, 1), CLAW_STRIKE(60, 140, 1), BEAST_ROAR(100, 220, 1),
        SCYTHE_SWEEP(20, 100, 1), SCYTHE_THROW(30, 140, 1), BLOOD_COLLECTION(20, 120, 1),
        JASHIN_RITUAL(40, 200, 1), CURSE_STRIKE(60, 180, 1), RED_RINNEGAN_ABSORPTION(70, 180, 40),
        RED_RINNEGAN_RELEASE(40, 80, 1), MOMOSHIKI_ELEMENTAL_BARRAGE(100, 180, 16), INUKAITAKERUNOMIKOTO(180, 260, 1),
        PHEASANT_HUNT(200, 280, 1), MOMOSHIKI_GIANT_RASENGAN(260, 360, 1), MOMOSHIKI_CHAKRA_WEAPONS(120, 180, 30),
        URASHIKI_FISHING_HOOK(35, 80, 1), AMENOSUBARUBOSHINOMIKOTO(90, 180, 1),
        URASHIKI_STOLEN_RELEASE(60, 160, 1), URASHIKI_CHAKRA_BARRIER(80, 240, 40),
        PALACE_OF_THE_DRAGON_KING(160, 400, 1), URASHIKI_TEMPORAL_REWIND(90, 220, 1),
        URASHIKI_DIMENSION_STEP(80, 180, 1),
        URASHIKI_ORIGAMI(70, 240, 1), URASHIKI_GYOKKO(200, 240, 1), URASHIKI_GYOKKO_WAVE(160, 220, 1),
        URASHIKI_TALON_STRIKE(80, 140, 1), URASHIKI_WING_STRIKE(100, 180, 1);
        /**
         * Subtracted from the mob's chakra bar in request, except when ISSHIKI_SHRINK is
         * restoring.
         */
        final int cost;
        /**
         * Added to the current game time and stored under a per-id persistent key, so the cooldown
         * survives as long as the mob's data does.
         */
        final int cooldown;
        /**
         * Ticks after windup before finish. A value of 1 still gives sustain two calls: on the
         * execute tick and on the next one.
         */
        final int duration;
        Move(int cost, int cooldown, int duration) {
            this.cost = cost;
            this.cooldown = cooldown;
            this.duration = duration;
        }
        /**
         * Lowercase name using Locale.ROOT. request reverses it with toUpperCase(Locale.ROOT) and
         * valueOf, which cannot throw because supports has already matched an id.
         */
        String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Snapshot taken when a move is requested. Target, aim points, direction and the saved physics
     * flags stay fixed for the whole cast, so the strike lands where it was committed even if the
     * target moves. Only age, hit and the impact fields change afterwards.
     */
    private static final class Cast {
        final Move move;
        final LivingEntity target;
        final Vec3 origin;
        final Vec3 direction;
        final Vec3 daikokutenMark;
        final Vec3 aimPoint;
        final Vec3 launchOrigin;
        final Vec3 twinAxis;
        final boolean oldPhysics;
        final boolean oldGravity;
        /**
         * UUIDs already struck by BEAST_FULL_CHARGE, so each enemy takes that charge's damage at
         * most once per cast.
         */
        final Set<UUID> hit = new HashSet<>();
        final int windup;
        final boolean aftershock;
        int age;
        /**
         * An identity-based set, so two token objects that are equal() but distinct still count as
         * separate attacks. It is cleared whenever a new game tick is seen.
         */
        final Set<Object> impactTokens = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * -1 guarantees that the first impact sees a different tick and starts from an empty token
         * set.
         */
        long impactTick = -1;

        Cast(Mob mob, Move move) {
            this.move = move;
            // The constructor dereferences target straight away, so a Cast can only be built while
            // mob.m_5448_() is non-null.
            target = mob.m_5448_();
            origin = mob.m_20182_();
            // Decided once at cast start. For example, if m_21233_ returns 300, an aftershock is
            // planned only when m_21223_ is at most 150, even if the value changes during windup.
            aftershock = move == Move.KINSHIKI_GROUND_SLAM && mob.m_21223_() <= mob.m_21233_() * 0.5F;
            // PALACE_OF_THE_DRAGON_KING aims at target.m_20182_(). Every other move aims at
            // m_82399_ of the target's m_20191_() box.
            aimPoint = move == Move.PALACE_OF_THE_DRAGON_KING ? target.m_20182_()
                    : target.m_20191_().m_82399_();
            // For TONERI_GOLDEN_WHEEL, the launch point comes from TenseiganEvents using the
            // normalized direction from m_146892_ to aimPoint. This requires aimPoint to be
            // assigned first, which is why the field order matters.
            launchOrigin = move == Move.TONERI_GOLDEN_WHEEL
                    ? TenseiganEvents.goldenOrigin(mob, aimPoint.m_82546_(mob.m_146892_()).m_82541_())
                    : mob.m_146892_();
            // Set only for the three Isshiki crush moves: PILLARS passes true, while CUBES and
            // TWIN_CRASH pass false. In tick, a non-null value selects the Kokugan warning branch
            // during windup.
            daikokutenMark = switch (move) {
                case ISSHIKI_CUBES -> KokuganTechniques.crushPoint(target, false);
                case ISSHIKI_PILLARS -> KokuganTechniques.crushPoint(target, true);
                case ISSHIKI_TWIN_CRASH -> KokuganTechniques.crushPoint(target, false);
                default -> null;
            };
            // Depends on daikokutenMark being set first, so these two assignments cannot be
            // swapped.
            twinAxis = move == Move.ISSHIKI_TWIN_CRASH
                    ? KokuganTechniques.twinAxis(mob, daikokutenMark, target) : null;
            // Ticks from request until execute. The absorption and barrier moves become active
            // after only 2 ticks. Isshiki's shrink, store and absorption use 4 ticks when
            // KokuganTechniques.isIsshiki is true and 10 otherwise.
            windup = switch (move) {
                case MOMOSHIKI_ELEMENTAL_BARRAGE, KINSHIKI_AXE_SWEEP -> 14;
                case PALACE_OF_THE_DRAGON_KING, AMENOSUBARUBOSHINOMIKOTO, URASHIKI_GYOKKO,
                        TONERI_GOLDEN_WHEEL, KINSHIKI_GROUND_SLAM -> 18;
                case RED_RINNEGAN_ABSORPTION, PRETA_ABSORPTION, URASHIKI_CHAKRA_BARRIER -> 2;
                case ISSHIKI_SHRINK, ISSHIKI_STORE, ISSHIKI_ABSORPTION ->
                        KokuganTechniques.isIsshiki(mob) ? 4 : 10;
                default -> 10;
            };
            // Horizontal offset to the target with the y component zeroed. If the target stands
            // almost directly above or below, the squared length falls under 1.0e-8, and only
            // KINSHIKI_AXE_SWEEP then falls back to Vec3.m_82498_ built from the mob's m_146908_.
            Vec3 horizontal = target.m_20182_().m_82546_(origin).m_82542_(1.0, 0.0, 1.0);
            direction = move == Move.KINSHIKI_AXE_SWEEP && horizontal.m_82556_() < 1.0e-8
                    ? Vec3.m_82498_(0.0F, mob.m_146908_()) : horizontal.m_82541_();
            // Saved before KAMUI_INTANGIBILITY overwrites these flags, so finish can put them
            // back.
            oldPhysics = mob.f_19794_;
            oldGravity = mob.m_20068_();
        }
    }

    /**
     * Holds at most one running cast per mob, and busy is its membership test. Because the map is
     * weak, an entry can vanish once the mob is no longer referenced elsewhere, without finish
     * being called.
     */
    private static final Map<Mob, Cast> ACTIVE = new WeakHashMap<>();
    /**
     * Total lane length of Kinshiki's charge. kinshikiCharge moves the mob only the part of this
     * distance not yet covered from the cast origin.
     */
    private static final double KINSHIKI_RUSH_LENGTH = 16.0;
    private static final double KINSHIKI_RUSH_RADIUS = 1.7;
    /**
     * Delay in ticks between the first slam and the aftershock. It also sets the lifetime of the
     * aftershock warning rings and feeds the slam ring duration (16 - 9 = 7 ticks).
     */
    private static final int KINSHIKI_AFTERSHOCK_DELAY = 16;
    /**
     * Radius of the first slam. The aftershock also uses it to spare targets that lie fully inside
     * it.
     */
    private static final double KINSHIKI_SLAM_RADIUS = 8.0;
    private static final double KINSHIKI_AFTERSHOCK_RADIUS = 12.0;
    /**
     * The last blood link each mob made with SCYTHE_THROW or BLOOD_COLLECTION. JASHIN_RITUAL adds
     * a circle position to it and CURSE_STRIKE consumes it. tick drops entries once validBlood
     * fails.
     */
    private static final Map<Mob, BloodLink> BLOOD = new WeakHashMap<>();

    private BossCombatTechniques() {
    }

    /**
     * Linear scan over every constant. Any id that is not the lowercase name of a constant,
     * including null, returns false.
     */
    static boolean supports(String id) {
        return Arrays.stream(Move.values()).anyMatch(m -> m.id().equals(id));
    }

    static boolean magatamaAvailable(Mob mob) {
        return mob instanceof SasukeEntity boss && boss.isSusanooPhase();
    }

    static boolean busy(Mob mob) {
        return ACTIVE.containsKey(mob);
    }

    /**
     * Returns true whenever the defender is in an active PRETA_ABSORPTION past its windup and
     * passes m_6084_, so the caller can treat the hit as absorbed. Chakra is added only once per
     * distinct token per tick. For example, two hits in one tick with the same token grant 20
     * once, but both return true. A missing chakra bar still returns true.
     */
    static boolean absorbImpact(LivingEntity attacker, LivingEntity defender) {
        Cast cast = ACTIVE.get(defender);
        if (cast == null || cast.move != Move.PRETA_ABSORPTION || cast.age < cast.windup
                || !defender.m_6084_()) {
            return false;
        }
        long now = defender.m_9236_().m_46467_();
        // Uses FullCounter's token for the current attack when one exists, and otherwise uses the
        // attacker object, so repeated hits from one attacker in a tick count once.
        Object token = FullCounter.attackToken();
        if (token == null) token = attacker;
        // Each attack restores chakra only once per tick.
        if (cast.impactTick != now) {
            cast.impactTokens.clear();
            cast.impactTick = now;
        }
        if (cast.impactTokens.add(token)) {
            EnergyBar chakra = NormalChakra.get(defender);
            if (chakra != null) {
                // Capped at getMax, so a bar at 190 of 200 ends at 200, not 210.
                chakra.set(Math.min(chakra.getMax(), chakra.get() + 20));
            }
        }
        return true;
    }

    /**
     * Works on a copy of the entries so the scan is unaffected if ACTIVE changes meanwhile. It
     * returns at the first qualifying defender, so only one absorber gains chakra per call.
     */
    static boolean absorbJutsu(LivingEntity attacker, Vec3 start, Vec3 end, double radius) {
        for (var entry : List.copyOf(ACTIVE.entrySet())) {
            Mob defender = entry.getKey();
            Cast cast = entry.getValue();
            if (cast.move != Move.PRETA_ABSORPTION || cast.age < cast.windup
                    || !defender.m_6084_() || defender.m_9236_() != attacker.m_9236_()
                    || !WaterReleaseJutsus.enemy(defender, attacker)) continue;
            // The zone grows with the jutsu radius but by at most 2 extra: radius 0.5 inflates the
            // box by 3.5, and radius 5 inflates it by 5.
            AABB zone = defender.m_20191_().m_82400_(3.0 + Math.min(2.0, radius));
            // A start point already inside the zone counts as contact at the start. Otherwise
            // contact is where the start-to-end segment first meets the zone, if it does.
            Optional<Vec3> contact = zone.m_82390_(start) ? Optional.of(start) : zone.m_82371_(start, end);
            // Any block collider between the start and the contact point blocks the absorption, so
            // jutsus behind walls pass through.
            if (contact.isEmpty() || defender.m_9236_().m_45547_(new ClipContext(
                    start, contact.get(), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, defender)).m_6662_()
                    != HitResult.Type.MISS) continue;
            EnergyBar chakra = NormalChakra.get(defender);
            if (chakra != null) {
                chakra.set(Math.min(chakra.getMax(), chakra.get() + 20));
            }
            return true;
        }
        return false;
    }

    static LivingEntity target(Mob mob) {
        Cast cast = ACTIVE.get(mob);
        return cast == null ? null : cast.target;
    }

    /**
     * Starts at age 10, which matches the default windup of TENCHI_GYAKUTEN, so reflection begins
     * on the execute tick and lasts until finish.
     */
    static boolean reflecting(LivingEntity entity) {
        Cast cast = ACTIVE.get(entity);
        return cast != null && cast.move == Move.TENCHI_GYAKUTEN && cast.age >= 10;
    }

    /**
     * Scans every active mob, checking that it is in the given level and reflecting.
     */
    static boolean hasReflector(Level level) {
        return ACTIVE.keySet().stream().anyMatch(m -> m.m_9236_() == level && reflecting(m));
    }

    /**
     * Like reflecting, this begins at age 10, which is KAMUI_INTANGIBILITY's windup, so
     * phaseDamage starts cancelling attacks on the tick execute turns off physics.
     */
    static boolean phased(LivingEntity entity) {
        Cast cast = ACTIVE.get(entity);
        return cast != null && cast.move == Move.KAMUI_INTANGIBILITY && cast.age >= 10;
    }

    /**
     * Every check runs before any state changes. Chakra is deducted, the cooldown is stored and
     * the Cast is registered only after all of them pass. Returns true only when a cast actually
     * started.
     */
    static boolean request(Mob mob, String id) {
        if (!supports(id) || !NpcJutsuCasting.available(mob) || busy(mob)) {
            return false;
        }
        Move move = Move.valueOf(id.toUpperCase(Locale.ROOT));
        if (move == Move.YASAKA_MAGATAMA && !magatamaAvailable(mob)) {
            return false;
        }
        // Moves that UrashikiTechniques handles are refused for any mob that is not an
        // UrashikiEntity allowed to use that id.
        if (UrashikiTechniques.handles(id) && (!(mob instanceof UrashikiEntity urashiki)
                || !UrashikiTechniques.allowed(urashiki, id))) {
            return false;
        }
        // The ordinal range covers seven constants, RED_RINNEGAN_ABSORPTION through
        // MOMOSHIKI_CHAKRA_WEAPONS. This gate is what makes the MomoshikiEntity casts in execute
        // and sustain hold for those moves.
        if (move.ordinal() >= Move.RED_RINNEGAN_ABSORPTION.ordinal()
                && move.ordinal() <= Move.MOMOSHIKI_CHAKRA_WEAPONS.ordinal()
                && (!(mob instanceof MomoshikiEntity momoshiki) || !MomoshikiTechniques.allowed(momoshiki, id))) {
            return false;
        }
        if (move == Move.MOMOSHIKI_CHAKRA_WEAPONS
                && mob.m_20280_(mob.m_5448_()) > 36.0) {
            return false;
        }
        // Isshiki moves are matched by id prefix rather than by enum, so any constant named with
        // "isshiki_" goes through npcReady.
        if (id.startsWith("isshiki_") && !KokuganTechniques.npcReady(mob, id)) {
            return false;
        }
        // Toneri moves are matched by prefix and need a VillainBossEntity whose profile is TONERI.
        // execute routes the same prefix to TenseiganEvents.
        if (id.startsWith("toneri_")
                && (!(mob instanceof VillainBossEntity villain)
                || villain.profile() != VillainBosses.Profile.TONERI)) {
            return false;
        }
        // TONERI_ABSORPTION uses a tighter m_20280_ limit of 16.0, checked after the profile gate.
        if (move == Move.TONERI_ABSORPTION && mob.m_20280_(mob.m_5448_()) > 16.0) {
            return false;
        }
        // Each Kinshiki move has its own range, compared against the square of that range: 18
        // gives 324 for the charge, 6 gives 36 for the sweep, and 8 gives 64 for the slam.
        if (id.startsWith("kinshiki_")) {
            if (!(mob instanceof VillainBossEntity kinshiki)
                    || kinshiki.profile() != VillainBosses.Profile.KINSHIKI) {
                return false;
            }
            double range = move == Move.KINSHIKI_CHARGE ? 18.0
                    : move == Move.KINSHIKI_AXE_SWEEP ? 6.0 : 8.0;
            if (mob.m_20280_(mob.m_5448_()) > range * range) {
                return false;
            }
            // The charge also has a lower bound: it is refused when m_165925_ of the offset to the
            // target is under 36.0, so the target must be inside the 324 limit but outside this
            // one.
            if (move == Move.KINSHIKI_CHARGE && mob.m_5448_().m_20182_()
                    .m_82546_(mob.m_20182_()).m_165925_() < 36.0) {
                return false;
            }
        }
        long now = mob.m_9236_().m_46467_();
        // Casting ISSHIKI_SHRINK while already small counts as restoring. It skips the cooldown
        // check, the chakra cost and the new cooldown, though a chakra bar must still exist.
        boolean restoring = move == Move.ISSHIKI_SHRINK && KokuganTechniques.small(mob);
        // The cooldown key embeds the move id, so each move has its own timer. For example, a
        // stored value of 1120 blocks the move while game time is 1120 or less.
        if (!restoring && mob.getPersistentData()
                .m_128454_("galdetra:boss_cooldown_" + id) > now) {
            return false;
        }
        if ((move == Move.SCYTHE_SWEEP || move == Move.BLOOD_COLLECTION)
                && mob.m_20280_(mob.m_5448_()) > 16.0) return false;
        // SKIN_SHEDDING is refused only when all three hold: m_21223_ is at least m_21233_,
        // m_6060_ is false and m_21220_ is empty. Any one of them failing allows the cast.
        if (move == Move.SKIN_SHEDDING && mob.m_21223_() >= mob.m_21233_()
                && !mob.m_6060_() && mob.m_21220_().isEmpty()) return false;
        // validBlood runs first, so the BLOOD.get calls on the next line always find a link.
        if ((move == Move.JASHIN_RITUAL || move == Move.CURSE_STRIKE) && !validBlood(mob)) return false;
        // CURSE_STRIKE also needs a ritual circle, with the mob's m_82557_ to it at most 4.0.
        // execute checks this again because the mob may move during windup.
        if (move == Move.CURSE_STRIKE && (BLOOD.get(mob).circle == null
                || mob.m_20182_().m_82557_(BLOOD.get(mob).circle) > 4.0)) return false;
        EnergyBar chakra = NormalChakra.get(mob);
        if (chakra == null || (!restoring && chakra.get() < move.cost)) {
            return false;
        }
        // Example: SENBON_VOLLEY requested at game time 1000 with 100 chakra leaves 70 chakra and
        // blocks a new request until time 1120.
        if (!restoring) {
            chakra.set(chakra.get() - move.cost);
            mob.getPersistentData().m_128356_("galdetra:boss_cooldown_" + id,
                    now + move.cooldown);
        }
        // ACTIVE had no entry for this mob because busy was checked above, so put never replaces a
        // running cast.
        Cast cast = new Cast(mob, move);
        ACTIVE.put(mob, cast);
        // Some moves show their warning when requested rather than from tick, and each warning
        // lasts the cast's windup so it disappears as the strike lands.
        if (move == Move.MOMOSHIKI_ELEMENTAL_BARRAGE) {
            MomoshikiTechniques.warnBarrage((MomoshikiEntity) mob, cast.origin.m_82520_(0.0, mob.m_20192_(), 0.0),
                    cast.aimPoint, MomoshikiTechniques.BarrageShot.FIRE, cast.windup);
        }
        if (move == Move.KINSHIKI_AXE_SWEEP) {
            kinshikiArc(mob, cast, true);
        }
        if (move == Move.KINSHIKI_GROUND_SLAM) {
            warnKinshikiRing(mob, cast.origin, KINSHIKI_SLAM_RADIUS, cast.windup);
        }
        if (move == Move.KINSHIKI_CHARGE) {
            // Stops the mob's navigation through m_21573_().m_26573_() so it stays on the
            // committed lane during windup.
            mob.m_21573_().m_26573_();
            Vec3 start = cast.origin.m_82520_(0.0, 1.2, 0.0);
            // The lane is drawn from 1.2 above the origin for KINSHIKI_RUSH_LENGTH along the fixed
            // direction, with the same radius kinshikiCharge uses for hits.
            visual(mob, JutsuVisuals.Shape.LINE, start,
                    start.m_82549_(cast.direction.m_82490_(KINSHIKI_RUSH_LENGTH)),
                    0xFF2038, KINSHIKI_RUSH_RADIUS, cast.windup);
        }
        TaijutsuNetwork.broadcast(mob, 103);
        return true;
    }

    /**
     * The FullCounter source is opened in try-with-resources, so it is closed on every return
     * path, including the early ones. Stale blood links are pruned before the cast lookup, so they
     * expire even when the mob has no cast.
     */
    static void tick(Mob mob) {
        try (var fullCounterSource = FullCounter.source(mob)) {
            if (BLOOD.containsKey(mob) && !validBlood(mob)) BLOOD.remove(mob);
            Cast c = ACTIVE.get(mob);
            if (c == null) {
                return;
            }
            // clear rather than finish is used here, so an interrupted cast also loses its blood
            // link. Cost and cooldown are not refunded.
            if (!NpcJutsuCasting.canContinueCast(mob)
                    || !NpcJutsuCasting.committedTargetValid(mob, c.target)) {
                clear(mob);
                return;
            }
            if (c.move == Move.YASAKA_MAGATAMA && !magatamaAvailable(mob)) {
                clear(mob);
                return;
            }
            // Age is incremented before any comparison, so the first tick sees age 1. With windup
            // 10, ticks 1 to 9 are windup and tick 10 runs execute.
            c.age++;
            if (c.age < c.windup) {
                // Momoshiki and Urashiki windup hooks take over completely for those entity types,
                // for any move, and skip the branches below. After them come the golden wheel, the
                // Kokugan marks, and finally generic particles.
                if (mob instanceof MomoshikiEntity momoshiki) {
                    MomoshikiTechniques.windup(momoshiki, c.move.id(), c.age);
                    return;
                }
                if (mob instanceof UrashikiEntity urashiki) {
                    UrashikiTechniques.windup(urashiki, c.move.id(), c.age, c.launchOrigin, c.aimPoint, c.windup);
                    return;
                }
                if (c.move == Move.TONERI_GOLDEN_WHEEL) {
                    // The golden wheel warning is sent once, on the first tick, and lasts the
                    // whole windup.
                    if (c.age == 1) {
                        TenseiganEvents.warnGoldenWheel(mob, c.launchOrigin, c.aimPoint, c.windup);
                    }
                    return;
                }
                if (c.daikokutenMark != null) {
                    // The twin crash warning outlives the windup by 7 ticks, and the early return
                    // skips the separate ring warning.
                    if (c.age == 1 && c.twinAxis != null) {
                        KokuganTechniques.warnTwinCrash(mob, c.daikokutenMark,
                                c.twinAxis, c.windup + 7);
                        return;
                    }
                    if (c.age == 1) {
                        JutsuVisuals.send(mob, JutsuVisuals.Shape.RING,
                                c.daikokutenMark.m_82520_(0.0, 0.1, 0.0), c.daikokutenMark,
                                0xD9AD3A, 3.0, c.windup);
                    }
                    return;
                }
                particles(mob, ParticleTypes.f_123809_, mob.m_146892_(), 3, 0.2);
                return;
            }
            if (c.age == c.windup) {
                // Area techniques fire at their committed spot even without line of sight.
                boolean committedArea = switch (c.move) {
                    case AMENOSUBARUBOSHINOMIKOTO, URASHIKI_GYOKKO,
                            TONERI_GOLDEN_WHEEL, KINSHIKI_GROUND_SLAM,
                            MOMOSHIKI_ELEMENTAL_BARRAGE, KINSHIKI_AXE_SWEEP, KINSHIKI_CHARGE,
                            URASHIKI_FISHING_HOOK -> true;
                    default -> false;
                };
                // A missed technique still counts as performed and still records the last
                // technique and the recovery below, since cost and cooldown were already paid in
                // request.
                if (!committedArea && !mob.m_142582_(c.target)) {
                    AbilityPresentation.performed(mob, new ResourceLocation("galdetra", POWER), c.move.id());
                    JutsuAim.miss(mob, JutsuAim.point(mob, 48.0), UchihaBossActions.susanooColor(mob));
                } else {
                    // Only Isshiki re-aims at the target right before executing.
                    if (KokuganTechniques.isIsshiki(mob)) {
                        NpcJutsuCasting.aimAt(mob, c.target);
                    }
                    execute(mob, c);
                }
                mob.getPersistentData().m_128359_("galdetra:last_boss_technique", c.move.id());
                // These five heavy moves call NpcSupplementalJutsus.recover with 26 whether they
                // hit or missed.
                switch (c.move) {
                    case ISSHIKI_TWIN_CRASH, AMENOSUBARUBOSHINOMIKOTO, PALACE_OF_THE_DRAGON_KING,
                            URASHIKI_GYOKKO, TONERI_GOLDEN_WHEEL -> NpcSupplementalJutsus.recover(mob, 26);
                    default -> {
                    }
                }
            }
            // Runs on the execute tick as well as every later tick until finish.
            sustain(mob, c);
            // Example: windup 10 with duration 1 executes at age 10, runs sustain at ages 10 and
            // 11, and finishes at 11.
            if (c.age >= c.windup + c.move.duration) {
                finish(mob);
            }
        }
    }

    /**
     * Reports the technique as performed before dispatching. All Toneri moves are handled by
     * prefix before the switch, so they need no case of their own.
     */
    private static void execute(Mob mob, Cast c) {
        AbilityPresentation.performed(mob, new ResourceLocation("galdetra", POWER), c.move.id());
        LivingEntity target = c.target;
        if (c.move.id().startsWith("toneri_")) {
            NpcJutsuCasting.aimAt(mob, target);
            TenseiganEvents.castNpc(mob, c.move.id(), c.launchOrigin, c.aimPoint);
            return;
        }
        switch (c.move) {
            case ISSHIKI_CUBES, ISSHIKI_PILLARS, ISSHIKI_TWIN_CRASH,
                    ISSHIKI_SHRINK, ISSHIKI_STORE, ISSHIKI_ABSORPTION, ISSHIKI_RETRIEVE -> KokuganTechniques.execute(
                            mob, KokuganTechniques.npcTechnique(c.move.id()), target,
                            c.daikokutenMark, c.twinAxis
                    );
            case RED_RINNEGAN_ABSORPTION, RED_RINNEGAN_RELEASE, INUKAITAKERUNOMIKOTO,
                    PHEASANT_HUNT, MOMOSHIKI_GIANT_RASENGAN, MOMOSHIKI_CHAKRA_WEAPONS ->
                    MomoshikiTechniques.execute((MomoshikiEntity) mob, c.move.id(), target);
            case PRETA_ABSORPTION -> visual(mob, JutsuVisuals.Shape.PRETA_BARRIER, mob.m_20182_(),
                    mob.m_146892_(), 0xA773D9, 3.0, 60);
            case URASHIKI_CHAKRA_BARRIER, AMENOSUBARUBOSHINOMIKOTO,
                    PALACE_OF_THE_DRAGON_KING, URASHIKI_GYOKKO, URASHIKI_FISHING_HOOK, URASHIKI_STOLEN_RELEASE,
                    URASHIKI_TEMPORAL_REWIND,
                    URASHIKI_DIMENSION_STEP, URASHIKI_ORIGAMI,
                    URASHIKI_GYOKKO_WAVE, URASHIKI_TALON_STRIKE, URASHIKI_WING_STRIKE -> UrashikiTechniques.execute(
                            mob, c.move.id(), target, c.launchOrigin, c.aimPoint);
            // With an aftershock, recovery waits until sustain fires the second slam, and two
            // rings warn of it for KINSHIKI_AFTERSHOCK_DELAY ticks. Without one, recovery happens
            // now.
            case KINSHIKI_GROUND_SLAM -> {
                mob.m_6674_(InteractionHand.MAIN_HAND);
                kinshikiSlam(mob, c.origin, false);
                if (c.aftershock) {
                    warnKinshikiRing(mob, c.origin, KINSHIKI_SLAM_RADIUS, KINSHIKI_AFTERSHOCK_DELAY);
                    warnKinshikiRing(mob, c.origin, KINSHIKI_AFTERSHOCK_RADIUS, KINSHIKI_AFTERSHOCK_DELAY);
                } else {
                    NpcSupplementalJutsus.recover(mob, 24);
                }
            }
            // Fire is the first of three shots. sustain fires water at 8 ticks after windup and
            // lightning at 16, all from the origin at the mob's m_20192_ height toward the fixed
            // aimPoint.
            case MOMOSHIKI_ELEMENTAL_BARRAGE -> MomoshikiTechniques.fireBarrage((MomoshikiEntity) mob,
                    c.origin.m_82520_(0.0, mob.m_20192_(), 0.0), c.aimPoint, MomoshikiTechniques.BarrageShot.FIRE);
            case KINSHIKI_AXE_SWEEP -> kinshikiSweep(mob, c);
            case KINSHIKI_CHARGE -> kinshikiCharge(mob, c);
            case TENCHI_GYAKUTEN -> visual(mob, JutsuVisuals.Shape.SHIELD, mob.m_20182_(), mob.m_146892_(), UchihaBossActions.susanooColor(mob), 2.0, 100);
            case KORIN -> {
                if (mob.m_20280_(target) <= 576.0) {
                    target.m_7292_(new MobEffectInstance(GaldeTra.KORIN.get(), 100, 0, false, false, true));
                    visual(mob, JutsuVisuals.Shape.YIN_EYE, target.m_20182_(), target.m_146892_(), 0xB51D25, 2.0, 100);
                }
            }
            case SUSANOO_GUARD -> {
                effect(mob, MobEffects.f_19606_, 60, 1);
                visual(mob, JutsuVisuals.Shape.SHIELD, mob.m_20182_(), mob.m_146892_(), UchihaBossActions.susanooColor(mob), 3.0, 60);
            }
            case SUSANOO_SLASH -> {
                visual(mob, JutsuVisuals.Shape.SLASH, mob.m_146892_(), target.m_146892_(), UchihaBossActions.susanooColor(mob), 4.0, 20);
                strike(mob, target, 20.0F, 12.0);
            }
            case YASAKA_MAGATAMA -> {
                visual(mob, JutsuVisuals.Shape.YASAKA_MAGATAMA, mob.m_146892_(), target.m_146892_(), UchihaBossActions.susanooColor(mob), 2.0, 20);
                strike(mob, target, 18.0F, 24.0);
            }
            case PROJECTILE_DEFLECTION -> visual(mob, JutsuVisuals.Shape.IMPACT, mob.m_146892_(), mob.m_146892_(), 0xD9CDBB, 3.0, 20);
            case COCOON_GUARD -> {
                effect(mob, MobEffects.f_19606_, 60, 2);
                visual(mob, JutsuVisuals.Shape.COCOON, mob.m_20182_(), mob.m_146892_(), 0xEAE5C7, mob.m_20205_(), 60);
            }
            case DRILLING_AIR_BULLET -> volley(mob, target, 5, 1);
            case DESERT_SEAL -> {
                if (mob.m_20280_(target) <= 400.0) {
                    effect(target, MobEffects.f_19597_, 60, 5);
                    visual(mob, JutsuVisuals.Shape.MAGNETIC_ANCHOR, target.m_20182_(), target.m_146892_(), 0xD0AF74, 3.0, 60);
                    target.m_6469_(mob.m_269291_().m_269104_(mob, mob), 12.0F);
                }
            }
            // Turns physics and gravity off. sustain repeats this every tick and finish restores
            // the values saved in the Cast.
            case KAMUI_INTANGIBILITY -> {
                SharinganEvents.sealAmaterasu(mob);
                mob.f_19794_ = true;
                mob.m_20242_(true);
            }
            case KAMUI_REPOSITION -> {
                // Aims 3 blocks behind the target along its flattened m_20154_ vector. If warp
                // finds no safe height, the mob stays put but the vortex is still drawn.
                Vec3 behind = target.m_20182_().m_82546_(target.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(3.0));
                warp(mob, behind);
                visual(mob, JutsuVisuals.Shape.VORTEX, c.origin, mob.m_20182_(), 0x702799, 2.0, 20);
            }
            case UCHIHA_FLAME_FORMATION -> visual(mob, JutsuVisuals.Shape.FIRE_STREAM, c.origin, c.origin.m_82520_(0.0, 4.0, 0.0), 0xEE5422, 4.0, 80);
            case AMATERASU -> {
                if (mob.m_20280_(target) <= 1024.0) {
                    SharinganEvents.applyAmaterasu(target, false);
                }
                particles(mob, (ParticleOptions) GaldeTra.BLACK_FLAME.get(), target.m_20191_().m_82399_(), 30, 0.6);
            }
            case TSUKUYOMI -> {
                if (mob.m_20280_(target) <= 576.0 && !SharinganEvents.hasAnyMangekyo(target)
                        && !(target instanceof UchihaBossEntity) && !(target instanceof TobiEntity)
                        && !(target instanceof ObitoEntity) && !(target instanceof ItachiEntity)
                        && !(target instanceof MadaraEntity) && !(target instanceof RinneganSasukeEntity)
                        && target.getClass() != SasukeEntity.class) {
                    target.m_6469_(mob.m_269291_().m_269104_(mob, mob), 8.0F);
                    effect(target, MobEffects.f_19597_, 100, 4);
                    effect(target, MobEffects.f_19613_, 100, 2);
                    effect(target, MobEffects.f_19610_, 100, 0);
                    visual(mob, JutsuVisuals.Shape.YIN_EYE, target.m_20182_(), target.m_146892_(), 0xB90D1C, 2.0, 100);
                }
            }
            case AMENOTEJIKARA -> {
                if (mob.m_20280_(target) <= 576.0
                        && !FullCounter.captureSwap(mob, target)) {
                    Vec3 mobPos = mob.m_20182_();
                    Vec3 targetPos = target.m_20182_();
                    if (safe(mob, targetPos) && safe(target, mobPos)) {
                        mob.m_6021_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_);
                        target.m_6021_(mobPos.f_82479_, mobPos.f_82480_, mobPos.f_82481_);
                        visual(mob, JutsuVisuals.Shape.SPACE_SWAP, mobPos, targetPos, 0x9774D8, 2.0, 20);
                    }
                }
            }
            case LIMBO -> {
                if (mob instanceof TenTailsMadaraEntity madara) {
                    ServerLevel server = (ServerLevel) mob.m_9236_();
                    // Counts the clones owned by this mob nearby, then spawns at most two while
                    // keeping the total at four or fewer. With 3 existing, one spawns; with 4 or
                    // more, the bound is zero or negative and the loop does not run.
                    long existing = server.m_6443_(MadaraLimboEntity.class,
                            mob.m_20191_().m_82400_(64.0), e -> mob.m_20148_().equals(e.ownerId())).size();
                    for (int i = 0; i < Math.min(2L, 4L - existing); i++) {
                        MadaraLimboEntity clone = (MadaraLimboEntity) ((EntityType<?>) GaldeTra.MADARA_LIMBO.get()).m_20615_(server);
                        if (clone != null) {
                            clone.setOwner(madara);
                            // Clones appear at x - 1 and x + 1, both 2 blocks along +z from the
                            // mob.
                            clone.m_6034_(mob.m_20185_() + (i * 2 - 1), mob.m_20186_(), mob.m_20189_() + 2.0);
                            clone.m_6710_(target);
                            server.m_7967_(clone);
                        }
                    }
                }
            }
            case TRUTH_SEEKING_ORBS -> {
                for (int i = -1; i <= 1; i++) {
                    TruthSeekingOrbEntity orb = (TruthSeekingOrbEntity) ((EntityType<?>) GaldeTra.TRUTH_SEEKING_ORB.get()).m_20615_(mob.m_9236_());
                    if (orb != null) {
                        orb.m_5602_(mob);
                        orb.m_146884_(mob.m_146892_());
                        // Three orbs spread by adding -0.08, 0 and 0.08 to x after normalizing, so
                        // the spread is in world x rather than across the aim.
                        Vec3 aim = target.m_146892_().m_82546_(mob.m_146892_()).m_82541_().m_82520_(i * 0.08, 0.0, 0.0);
                        orb.m_6686_(aim.f_82479_, aim.f_82480_, aim.f_82481_, 1.4F, 0.0F);
                        mob.m_9236_().m_7967_(orb);
                    }
                }
            }
            case SENBON_VOLLEY -> volley(mob, target, 13, 5);
            case POISON_SENBON -> volley(mob, target, 10, 7);
            case PUPPET_WATER_JET -> volley(mob, target, 11, 3);
            case WATER_NEEDLES -> volley(mob, target, 1, 9);
            case ICE_SPIKES -> {
                // Probes six points 1.5 to 9 blocks along the fixed direction. A vertical ray from
                // 3 above to 3 below finds the ground, and points with no ground in that span get
                // no spike.
                for (int i = 1; i <= 6; i++) {
                    Vec3 pos = mob.m_20182_().m_82549_(c.direction.m_82490_(i * 1.5));
                    BlockHitResult ground = mob.m_9236_().m_45547_(new ClipContext(
                            pos.m_82520_(0, 3, 0), pos.m_82520_(0, -3, 0), ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, mob));
                    if (ground.m_6662_() != HitResult.Type.MISS) {
                        IceGroundSpikeEntity spike = (IceGroundSpikeEntity) ((EntityType<?>) GaldeTra.ICE_GROUND_SPIKE.get()).m_20615_(mob.m_9236_());
                        if (spike != null) {
                            spike.m_5602_(mob);
                            spike.m_146884_(ground.m_82450_());
                            mob.m_9236_().m_7967_(spike);
                        }
                    }
                }
            }
            case PAPER_SPEAR -> {
                visual(mob, JutsuVisuals.Shape.NEEDLE, mob.m_146892_(), target.m_146892_(), 0xF5F0DD, 0.5, 15);
                strike(mob, target, 12.0F, 18.0);
            }
            case PAPER_BINDING, EARTH_GRUDGE_FEAR -> {
                if (mob.m_20280_(target) <= 256.0) {
                    effect(target, MobEffects.f_19597_, 50, 5);
                    // The two moves share the slow and the strike and differ only in visual shape
                    // and color.
                    visual(mob, c.move == Move.PAPER_BINDING ? JutsuVisuals.Shape.COCOON : JutsuVisuals.Shape.SHADOW_TENDRIL,
                            mob.m_146892_(), target.m_20191_().m_82399_(),
                            c.move == Move.PAPER_BINDING ? 0xF4F0DD : 0x171316, 1.0, 40);
                    strike(mob, target, 6.0F, 16.0);
                }
            }
            case SHIKIGAMI_DANCE -> {
                effect(mob, MobEffects.f_19606_, 60, 1);
                effect(mob, MobEffects.f_19591_, 80, 0);
            }
            case KUSANAGI_EXTENSION -> {
                visual(mob, JutsuVisuals.Shape.LINE, mob.m_146892_(), target.m_146892_(), 0xCBD9E3, 0.15, 15);
                strike(mob, target, 16.0F, 16.0);
            }
            case SKIN_SHEDDING -> {
                mob.m_20095_();
                mob.m_21195_(MobEffects.f_19614_);
                mob.m_21195_(MobEffects.f_19615_);
                mob.m_21195_(MobEffects.f_19597_);
                // Heals a fixed fraction of m_21233_: 200 gives 36.
                mob.m_5634_(mob.m_21233_() * 0.18f);
                particles(mob, ParticleTypes.f_123759_, mob.m_20182_().m_82520_(0, 1, 0), 45, 0.7);
            }
            case BEAST_FULL_CHARGE -> visual(mob, JutsuVisuals.Shape.WAVE, mob.m_20182_(), target.m_20182_(), 0xDDD1B2, 3.0, 20);
            case TAIL_SWEEP, WING_STRIKE -> sweep(mob, 8.0, 20.0F, false);
            case CLAW_STRIKE -> sweep(mob, 7.0, 22.0F, true);
            case BEAST_ROAR -> {
                visual(mob, JutsuVisuals.Shape.GRAVITY_PUSH, mob.m_20182_(), mob.m_146892_(), 0xEFE4CE, 12.0, 20);
                sweep(mob, 12.0, 12.0F, false);
            }
            case SCYTHE_SWEEP -> sweep(mob, 4.0, 10.0F, false);
            case SCYTHE_THROW -> {
                visual(mob, JutsuVisuals.Shape.SLASH, mob.m_146892_(), target.m_146892_(), 0xC9C9C9, 1.2, 15);
                visual(mob, JutsuVisuals.Shape.LINE, mob.m_20182_().m_82520_(0, 1, 0), target.m_146892_(), 0x4A4444, 0.08, 15);
                if (strike(mob, target, 8.0F, 12.0)) {
                    blood(mob, target);
                }
            }
            case BLOOD_COLLECTION -> {
                if (strike(mob, target, 6.0F, 4.0)) {
                    blood(mob, target);
                }
            }
            case JASHIN_RITUAL -> {
                if (validBlood(mob)) {
                    BloodLink link = BLOOD.get(mob);
                    // BloodLink is immutable, so a new record keeps the victim and expiry and adds
                    // the mob's current position as the circle.
                    BLOOD.put(mob, new BloodLink(link.victim, link.expires, mob.m_20182_()));
                    visual(mob, JutsuVisuals.Shape.SEAL, mob.m_20182_().m_82520_(0, 0.05, 0),
                            mob.m_20182_().m_82520_(0, 0.05, 0), 0x9B0718, 2.0, 200);
                }
            }
            // The circle distance is checked again here because request checked it before the
            // windup, and the mob may have moved since.
            case CURSE_STRIKE -> {
                if (validBlood(mob)) {
                    BloodLink link = BLOOD.get(mob);
                    if (link.circle != null && mob.m_20182_().m_82557_(link.circle) <= 4.0) {
                        link.victim.m_6469_(mob.m_269291_().m_269104_(mob, mob), 18.0F);
                        particles(mob, ParticleTypes.f_123798_, mob.m_20191_().m_82399_(), 12, 0.3);
                    }
                }
            }
        }
    }

    /**
     * Per-tick effects from the execute tick until finish. Most cases recompute their area each
     * tick, so enemies entering later are still affected.
     */
    private static void sustain(Mob mob, Cast c) {
        // Two weapon strikes at 10 and 20 ticks after windup. With the 30-tick duration, finish
        // then switches the weapons off.
        if (c.move == Move.MOMOSHIKI_CHAKRA_WEAPONS
                && (c.age == c.windup + 10 || c.age == c.windup + 20)
                && mob instanceof MomoshikiEntity momoshiki) {
            MomoshikiTechniques.weaponStrike(momoshiki, c.target);
        }
        switch (c.move) {
            case PRETA_ABSORPTION -> {
                MangekyoAfflictions.clearEffectsOn(mob);
                // Each absorbed flame adds 20 chakra: three flames add 60, capped at getMax.
                int flames = FireReleaseJutsus.absorb(mob, mob.m_20191_().m_82399_(),
                        mob.m_20191_().m_82399_(), 3.0);
                EnergyBar chakra = NormalChakra.get(mob);
                if (chakra != null && flames > 0) {
                    chakra.set(Math.min(chakra.getMax(), chakra.get() + 20 * flames));
                }
                // Nearby projectiles not owned by the mob are removed for 20 chakra each only if
                // every filter holds: a non-solid chakra projectile, registered under "galdetra",
                // with no "shuriken" or "kunai" in its path, owned by an enemy or by no living
                // entity, and visible through m_142582_.
                for (Projectile projectile : mob.m_9236_()
                        .m_6443_(Projectile.class,
                                mob.m_20191_().m_82400_(3.0), p -> p.m_19749_() != mob)) {
                    if (WaterReleaseJutsus.isChakraProjectile(projectile)
                            && !WaterReleaseJutsus.isSolidChakraProjectile(projectile)) {
                        ResourceLocation id = ForgeRegistries.ENTITY_TYPES
                                .getKey(projectile.m_6095_());
                        if (id != null && id.m_135827_().equals("galdetra")
                                && !id.m_135815_().contains("shuriken")
                                && !id.m_135815_().contains("kunai")
                                && (!(projectile.m_19749_() instanceof LivingEntity owner)
                                || WaterReleaseJutsus.enemy(mob, owner))
                                && mob.m_142582_(projectile)) {
                            projectile.m_146870_();
                            EnergyBar chakra2 = NormalChakra.get(mob);
                            if (chakra2 != null) {
                                chakra2.set(Math.min(chakra2.getMax(), chakra2.get() + 20));
                            }
                            particles(mob, ParticleTypes.f_123789_, projectile.m_20182_(), 10, 0.3);
                        }
                    }
                }
            }
            case KINSHIKI_GROUND_SLAM -> {
                // The age check matches exactly once, at windup + 16, which is also the last tick
                // of the cast.
                if (c.aftershock && c.age == c.windup + KINSHIKI_AFTERSHOCK_DELAY) {
                    kinshikiSlam(mob, c.origin, true);
                    NpcSupplementalJutsus.recover(mob, 24);
                }
            }
            case MOMOSHIKI_ELEMENTAL_BARRAGE -> {
                // Counted from the execute tick, where the fire shot was already fired; recovery
                // comes with the last shot.
                int elapsed = c.age - c.windup;
                Vec3 eye = c.origin.m_82520_(0, mob.m_20192_(), 0);
                if (elapsed == 8) MomoshikiTechniques.fireBarrage((MomoshikiEntity) mob, eye,
                        c.aimPoint, MomoshikiTechniques.BarrageShot.WATER);
                if (elapsed == 16) {
                    MomoshikiTechniques.fireBarrage((MomoshikiEntity) mob, eye,
                            c.aimPoint, MomoshikiTechniques.BarrageShot.LIGHTNING);
                    NpcSupplementalJutsus.recover(mob, 24);
                }
            }
            case TENCHI_GYAKUTEN -> {
                for (Projectile shot : mob.m_9236_().m_6443_(
                        Projectile.class,
                        mob.m_20191_().m_82400_(3.0), p -> p.m_19749_() != mob)) {
                    // Projectiles from allied living owners are skipped. Projectiles whose owner
                    // is not a LivingEntity are always candidates.
                    if (shot.m_19749_() instanceof LivingEntity owner
                            && !WaterReleaseJutsus.enemy(mob, owner)) {
                        continue;
                    }
                    if (mob.m_142582_(shot)) {
                        MadaraMangekyoEvents.reflect(shot, mob);
                    }
                }
            }
            case PROJECTILE_DEFLECTION -> {
                for (Projectile shot : mob.m_9236_().m_6443_(
                        Projectile.class,
                        mob.m_20191_().m_82400_(5.0), p -> p.m_19749_() != mob)) {
                    if (shot.m_19749_() instanceof LivingEntity owner
                            && !WaterReleaseJutsus.enemy(mob, owner)) {
                        continue;
                    }
                    // Each qualifying projectile is handed to the mob and its velocity reversed;
                    // this repeats each tick during the 20-tick duration within 5 blocks.
                    if (!mob.m_142582_(shot)) continue;
                    Vec3 velocity = shot.m_20184_();
                    shot.m_5602_(mob);
                    shot.m_20256_(velocity.m_82490_(-1.0));
                    shot.f_19864_ = true;
                    particles(mob, ParticleTypes.f_123797_, shot.m_20182_(), 8, 0.25);
                }
            }
            case COCOON_GUARD -> {
                mob.m_21573_().m_26573_();
                // Horizontal movement is zeroed and upward velocity clamped to 0, so the mob can
                // fall but not rise while cocooned.
                mob.m_20334_(0.0, Math.min(0.0, mob.m_20184_().f_82480_), 0.0);
            }
            case DESERT_SEAL, PAPER_BINDING, EARTH_GRUDGE_FEAR -> {
                // The hold lasts only while the target stays within the same 256.0 m_20280_ limit
                // and visible. Leaving either releases it for that tick.
                if (mob.m_20280_(c.target) <= 256.0 && mob.m_142582_(c.target)) {
                    c.target.m_20334_(0.0, Math.min(0.0, c.target.m_20184_().f_82480_), 0.0);
                }
            }
            case KAMUI_INTANGIBILITY -> {
                SharinganEvents.sealAmaterasu(mob);
                mob.f_19794_ = true;
                mob.m_20242_(true);
                // Vertical velocity is removed and y pinned to the origin height every tick, since
                // gravity and physics are off and the mob would otherwise drift.
                mob.m_20256_(mob.m_20184_().m_82542_(1.0, 0.0, 1.0));
                mob.m_6034_(mob.m_20185_(), c.origin.f_82480_, mob.m_20189_());
                mob.f_19789_ = 0.0f;
                if (c.age % 4 == 0) particles(mob, ParticleTypes.f_123760_, mob.m_20191_().m_82399_(), 12, 0.6);
            }
            case UCHIHA_FLAME_FORMATION -> {
                // Every 10 ticks, enemies whose distance from the origin is within 1.5 of 4 are
                // set burning and struck. An enemy at 5.0 is hit, while one at 2.0 is inside the
                // ring and spared.
                if (c.age % 10 == 0) {
                    visual(mob, JutsuVisuals.Shape.RING, c.origin.m_82520_(0, 0.3, 0), c.origin.m_82520_(0, 4, 0), 0xF04B1D, 4.0, 12);
                    for (LivingEntity enemy : enemies(mob, 6.0)) {
                        if (Math.abs(enemy.m_20182_().m_82554_(c.origin) - 4.0) < 1.5) {
                            enemy.m_20254_(3);
                            strike(mob, enemy, 5.0F, 7.0);
                        }
                    }
                }
            }
            case SHIKIGAMI_DANCE -> {
                // Adds 0.08 upward velocity each tick until the mob is 3 above its starting
                // height.
                if (mob.m_20186_() < c.origin.f_82480_ + 3.0) {
                    mob.m_20256_(mob.m_20184_().m_82520_(0.0, 0.08, 0.0));
                }
                if (c.age % 5 == 0) {
                    visual(mob, JutsuVisuals.Shape.PETALS, mob.m_20182_(), mob.m_146892_(), 0xF4F0DD, 2.0, 10);
                }
            }
            case BEAST_FULL_CHARGE -> {
                // When f_19862_ is set, the return skips both the push and the hit check for that
                // tick.
                if (mob.f_19862_) {
                    return;
                }
                mob.m_20256_(c.direction.m_82490_(0.9).m_82520_(0.0, mob.m_20184_().f_82480_, 0.0));
                for (LivingEntity enemy : enemies(mob, 4.0)) {
                    // HashSet.add returns false for a UUID already present, so each enemy is
                    // struck once per charge.
                    if (c.hit.add(enemy.m_20148_())) {
                        strike(mob, enemy, 26.0F, 6.0);
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Draws a 6-block arc from -60 to +60 degrees in 20-degree steps, six segments in all. The
     * warning version sits near the ground, closes the wedge with lines to the center and lasts
     * the windup. The strike version is raised to 1.3, thicker and lasts 8 ticks.
     */
    private static void kinshikiArc(Mob mob, Cast cast, boolean warning) {
        Vec3 center = cast.origin.m_82520_(0.0, warning ? 0.15 : 1.3, 0.0);
        Vec3 previous = center.m_82549_(cast.direction.m_82524_((float) Math.toRadians(-60.0))
                .m_82490_(6.0));
        if (warning) {
            visual(mob, JutsuVisuals.Shape.LINE, center, previous, 0xFF2038,
                    0.09, cast.windup);
        }
        for (int angle = -40; angle <= 60; angle += 20) {
            Vec3 edge = center.m_82549_(cast.direction.m_82524_((float) Math.toRadians(angle))
                    .m_82490_(6.0));
            visual(mob, JutsuVisuals.Shape.LINE, previous, edge, 0xFF2038,
                    warning ? 0.09 : 0.3, warning ? cast.windup : 8);
            previous = edge;
        }
        if (warning) {
            visual(mob, JutsuVisuals.Shape.LINE, previous, center, 0xFF2038,
                    0.09, cast.windup);
        }
    }

    private static void kinshikiSweep(Mob mob, Cast cast) {
        mob.m_6674_(InteractionHand.MAIN_HAND);
        Vec3 blade = cast.origin.m_82520_(0.0, 1.3, 0.0);
        kinshikiArc(mob, cast, false);
        // The box is only a coarse query; the arc, sphere and clear tests below do the real
        // selection.
        AABB area = new AABB(cast.origin, cast.origin).m_82400_(6.0);
        for (LivingEntity enemy : mob.m_9236_().m_6443_(LivingEntity.class,
                area, e -> WaterReleaseJutsus.enemy(mob, e))) {
            Vec3 offset = enemy.m_20182_().m_82546_(cast.origin).m_82542_(1.0, 0.0, 1.0);
            // Only targets within the frontal arc are hit.
            if (offset.m_82526_(cast.direction) < 0.5 * offset.m_82553_()) continue;
            if (!AbilityCollision.intersectsSphere(enemy.m_20191_(), cast.origin, 6.0)
                    || !BakutonEffects.clear(mob, blade, enemy.m_20191_().m_82399_())) {
                continue;
            }
            // Knockback is applied only when damage lands.
            if (enemy.m_6469_(mob.m_269291_().m_269333_(mob), 28.0F)) {
                Vec3 push = offset.m_82541_();
                enemy.m_5997_(push.f_82479_, 0.35, push.f_82481_);
                enemy.f_19864_ = true;
            }
        }
    }

    private static void warnKinshikiRing(Mob mob, Vec3 origin, double radius, int ticks) {
        visual(mob, JutsuVisuals.Shape.RING, origin.m_82520_(0.0, 0.15, 0.0),
                origin, 0xFF2038, radius, ticks);
    }

    /**
     * Uses a flat box from 1 below to 0.8 above the origin, then a sphere test centered at the
     * origin's x and z but at the enemy's own y, so only horizontal distance matters inside that
     * band. The first slam deals 32 and the aftershock 24.
     */
    private static void kinshikiSlam(Mob mob, Vec3 origin, boolean aftershock) {
        double radius = aftershock
                ? KINSHIKI_AFTERSHOCK_RADIUS : KINSHIKI_SLAM_RADIUS;
        // This ring lasts 16 - 9 = 7 ticks for both the slam and the aftershock.
        warnKinshikiRing(mob, origin, radius, KINSHIKI_AFTERSHOCK_DELAY - 9);
        mob.m_9236_().m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                SoundEvents.f_11913_, mob.m_5720_(), 1.0F,
                aftershock ? 0.85F : 0.65F);
        AABB area = new AABB(origin.f_82479_ - radius, origin.f_82480_ - 1.0, origin.f_82481_ - radius,
                origin.f_82479_ + radius, origin.f_82480_ + 0.8, origin.f_82481_ + radius);
        for (LivingEntity enemy : mob.m_9236_().m_6443_(LivingEntity.class,
                area, e -> WaterReleaseJutsus.enemy(mob, e))) {
            AABB box = enemy.m_20191_();
            Vec3 center = new Vec3(origin.f_82479_, enemy.m_20186_(), origin.f_82481_);
            if (!AbilityCollision.intersectsSphere(box, center, radius)) continue;
            // Finds the farthest x and z of the enemy's box from the origin, so the test below
            // uses the box corner farthest away.
            double farX = Math.max(Math.abs(box.f_82288_ - origin.f_82479_),
                    Math.abs(box.f_82291_ - origin.f_82479_));
            double farZ = Math.max(Math.abs(box.f_82290_ - origin.f_82481_),
                    Math.abs(box.f_82293_ - origin.f_82481_));
            // The aftershock spares targets lying fully inside the first slam's radius.
            if (aftershock && farX * farX + farZ * farZ < KINSHIKI_SLAM_RADIUS * KINSHIKI_SLAM_RADIUS) {
                continue;
            }
            if (!BakutonEffects.clear(mob, origin.m_82520_(0.0, 0.35, 0.0), box.m_82399_()) ||
                    !enemy.m_6469_(mob.m_269291_().m_269333_(mob), aftershock ? 24.0F : 32.0F)) continue;
            Vec3 push = enemy.m_20182_().m_82546_(origin).m_82542_(1.0, 0.0, 1.0).m_82541_();
            enemy.m_5997_(push.f_82479_ * 0.9, 0.4, push.f_82481_ * 0.9);
            enemy.f_19864_ = true;
        }
    }

    /**
     * Moves the mob only the part of the lane not yet covered along the fixed direction. Standing
     * at the origin moves it 16, and standing 20 ahead moves it 0 because of the max.
     */
    private static void kinshikiCharge(Mob mob, Cast cast) {
        Vec3 start = mob.m_20182_().m_82520_(0.0, 1.2, 0.0);
        double remaining = KINSHIKI_RUSH_LENGTH
                - mob.m_20182_().m_82546_(cast.origin).m_82526_(cast.direction);
        mob.m_6478_(MoverType.SELF, cast.direction.m_82490_(Math.max(0.0, remaining)));
        Vec3 end = mob.m_20182_().m_82520_(0.0, 1.2, 0.0);
        mob.m_6674_(InteractionHand.MAIN_HAND);
        visual(mob, JutsuVisuals.Shape.LINE, start, end, 0xFF2038,
                KINSHIKI_RUSH_RADIUS, 8);
        // The box around the traveled segment is a coarse query; sphereContact then needs an
        // actual contact point before the clear check and the 26 damage.
        AABB lane = new AABB(start, end).m_82400_(KINSHIKI_RUSH_RADIUS);
        for (LivingEntity enemy : mob.m_9236_().m_6443_(LivingEntity.class,
                lane, e -> WaterReleaseJutsus.enemy(mob, e))) {
            Optional<Vec3> contact = AbilityCollision.sphereContact(
                    enemy.m_20191_(), start, end, KINSHIKI_RUSH_RADIUS);
            if (contact.isEmpty()
                    || !BakutonEffects.clear(mob, contact.get(), enemy.m_20191_().m_82399_())
                    || !enemy.m_6469_(mob.m_269291_().m_269333_(mob), 26.0F)) continue;
            enemy.m_5997_(cast.direction.f_82479_ * 0.85, 0.3, cast.direction.f_82481_ * 0.85);
            enemy.f_19864_ = true;
        }
    }

    /**
     * The link holds only while it exists, is unexpired, the mob and victim pass m_6084_, the
     * victim is not m_213877_, both share a level, the m_20280_ value is at most 2304.0 and the
     * victim is still an enemy.
     */
    private static boolean validBlood(Mob mob) {
        BloodLink link = BLOOD.get(mob);
        return link != null && mob.m_6084_() && link.expires > mob.m_9236_().m_46467_()
                && link.victim.m_6084_() && !link.victim.m_213877_()
                && link.victim.m_9236_() == mob.m_9236_()
                && mob.m_20280_(link.victim) <= 2304.0
                && WaterReleaseJutsus.enemy(mob, link.victim);
    }

    private static void blood(Mob mob, LivingEntity victim) {
        // Lasts 400 ticks from the hit. A new hit replaces any earlier link and resets the circle
        // to null, so a fresh ritual is needed.
        BLOOD.put(mob, new BloodLink(victim, mob.m_9236_().m_46467_() + 400L, null));
    }

    /**
     * The checks short-circuit in order, so damage is attempted only for an enemy within range and
     * visible. Returns whether the damage call succeeded, which callers use to gate knockback and
     * blood links.
     */
    private static boolean strike(Mob mob, LivingEntity target, float amount, double range) {
        return AbilityCollision.intersectsSphere(target.m_20191_(), mob.m_20182_(), range)
                && mob.m_142582_(target)
                && WaterReleaseJutsus.enemy(mob, target)
                && target.m_6469_(mob.m_269291_().m_269333_(mob), amount);
    }

    /**
     * A cube around the mob is filtered to visible enemies whose boxes touch the sphere of the
     * same radius.
     */
    private static List<LivingEntity> enemies(Mob mob, double radius) {
        return mob.m_9236_()
                .m_6443_(LivingEntity.class,
                        new AABB(mob.m_20182_(), mob.m_20182_()).m_82400_(radius),
                        e -> WaterReleaseJutsus.enemy(mob, e) && mob.m_142582_(e)
                                && AbilityCollision.intersectsSphere(e.m_20191_(), mob.m_20182_(), radius));
    }

    private static void sweep(Mob mob, double range, float damage, boolean forward) {
        visual(mob, JutsuVisuals.Shape.SLASH, mob.m_20182_(),
                mob.m_20182_().m_82549_(mob.m_20154_().m_82490_(range)), 0xDDDDCC, range, 14);
        for (LivingEntity enemy : enemies(mob, range)) {
            Vec3 direction = enemy.m_20182_().m_82546_(mob.m_20182_()).m_82541_();
            // Since && binds tighter than ||, an enemy is skipped when forward is set and it is
            // behind (negative dot), or when strike fails. strike is not called for enemies
            // already skipped as behind.
            if (forward && direction.m_82526_(mob.m_20154_()) < 0.0
                    || !strike(mob, enemy, damage, range)) {
                continue;
            }
            enemy.m_5997_(direction.f_82479_ * 1.2, 0.35, direction.f_82481_ * 1.2);
            enemy.f_19864_ = true;
        }
    }

    /**
     * Spreads shots symmetrically across the aim. Count 5 gives side offsets -0.07, -0.035, 0,
     * 0.035 and 0.07 before launch at speed 1.8; count 1 gives a single centered shot.
     */
    private static void volley(Mob mob, LivingEntity target, int kind, int count) {
        Vec3 aim = target.m_146892_().m_82546_(mob.m_146892_()).m_82541_();
        Vec3 side = new Vec3(-aim.f_82481_, 0.0, aim.f_82479_).m_82541_();
        for (int i = 0; i < count; i++) {
            var shot = (CanonJutsuProjectileEntity) ((EntityType<?>) GaldeTra.CANON_JUTSU_PROJECTILE.get()).m_20615_(mob.m_9236_());
            if (shot != null) {
                shot.m_5602_(mob);
                shot.setKind(kind);
                shot.m_146884_(mob.m_146892_());
                Vec3 dir = aim.m_82549_(side.m_82490_((i - (count - 1) / 2.0) * 0.035));
                shot.m_6686_(dir.f_82479_,dir.f_82480_,dir.f_82481_, 1.8F,0.0F);
                mob.m_9236_().m_7967_(shot);
            }
        }
    }

    /**
     * The block at pos must pass m_46805_ and the m_6857_() check, the entity's box shifted to pos
     * must pass m_45756_, and the block below must have a collision shape that is not m_83281_.
     * All four must hold.
     */
    private static boolean safe(LivingEntity entity, Vec3 pos) {
        Level level = entity.m_9236_();
        return level.m_46805_(BlockPos.m_274446_(pos))
                && level.m_6857_().m_61937_(BlockPos.m_274446_(pos))
                && level.m_45756_(entity, entity.m_20191_().m_82383_(pos.m_82546_(entity.m_20182_())))
                && !level.m_8055_(BlockPos.m_274446_(pos).m_7495_())
                        .m_60812_(level, BlockPos.m_274446_(pos).m_7495_()).m_83281_();
    }

    /**
     * Tries heights 0, 0, +1, -1, +2, -2, +3, -3 relative to the desired spot; zero is checked
     * twice since -0 equals 0. Returns false and leaves the mob where it was if none pass.
     */
    static boolean warp(Mob mob, Vec3 desired) {
        // Tries heights closest to the desired spot first, alternating up and down.
        for (int dy = 0; dy <= 3; dy++) {
            for (int sign : new int[] {1,-1}) {
                Vec3 candidate = desired.m_82520_(0, dy * sign, 0);
                if (safe(mob, candidate)) {
                    mob.m_6021_(candidate.f_82479_, candidate.f_82480_, candidate.f_82481_);
                    return true;
                }
            }
        }
        return false;
    }

    private static void effect(LivingEntity entity, MobEffect effect, int duration, int amplifier) {
        entity.m_7292_(new MobEffectInstance(effect, duration, amplifier));
    }

    private static void visual(Mob mob, JutsuVisuals.Shape shape, Vec3 from, Vec3 to, int color, double size, int ticks) {
        JutsuVisuals.send(mob, shape, from, to, color, size, ticks);
    }

    /**
     * Casts to ServerLevel, so this must only be called on the server side.
     */
    private static void particles(Mob mob, ParticleOptions type, Vec3 pos, int count, double spread) {
        ((ServerLevel) mob.m_9236_()).m_8767_(type, pos.f_82479_, pos.f_82480_, pos.f_82481_, count, spread, spread, spread, 0.02);
    }

    /**
     * Removes the cast first, so a second call does nothing and broadcasts nothing. For Kamui it
     * restores the saved physics and gravity and resets f_19789_. It returns the mob to the cast
     * origin when it passes m_6084_, is not m_213877_, had physics on before and m_45786_ is
     * false.
     */
    private static void finish(Mob mob) {
        Cast c = ACTIVE.remove(mob);
        if (c == null) {
            return;
        }
        if (c.move == Move.MOMOSHIKI_CHAKRA_WEAPONS
                && mob instanceof MomoshikiEntity momoshiki) {
            momoshiki.weaponsActive(false);
        }
        if (c.move == Move.KAMUI_INTANGIBILITY) {
            mob.f_19794_ = c.oldPhysics;
            mob.m_20242_(c.oldGravity);
            mob.f_19789_ = 0.0f;
            if (mob.m_6084_() && !mob.m_213877_() && !c.oldPhysics
                    && !mob.m_9236_().m_45786_(mob)) {
                mob.m_6021_(c.origin.f_82479_, c.origin.f_82480_, c.origin.f_82481_);
            }
        }
        TaijutsuNetwork.broadcast(mob, 101);
    }

    /**
     * Unlike finish, also drops the blood link. tick uses finish at a natural end so the link
     * survives between scythe and ritual casts.
     */
    static void clear(Mob mob) {
        finish(mob);
        BLOOD.remove(mob);
    }

    static void clearAll() {
        // Iterates over a copy because clear removes entries from ACTIVE.
        for (Mob mob : List.copyOf(ACTIVE.keySet())) {
            clear(mob);
        }
        BLOOD.clear();
    }

    @SubscribeEvent
    public static void phaseDamage(LivingAttackEvent event) {
        if (!event.getSource().m_269533_(DamageTypeTags.f_268738_)
                && (phased(event.getEntity()) || event.getSource().m_7639_() instanceof LivingEntity owner
                && phased(owner))) {
            event.setCanceled(true);
        }
    }

    /**
     * circle stays null until JASHIN_RITUAL sets it. expires is a game-time tick compared in
     * validBlood.
     */
    private record BloodLink(LivingEntity victim, long expires, Vec3 circle) {
    }
}
