/*
 * Runs five timed techniques for a caster on the server. cast checks the caster, target, cooldown
 * and chakra, charges the cost and stores a Cast in the static ACTIVE map; each living tick then
 * moves it through a windup of charge visuals and an active phase of projectiles or area effects.
 * Bones, vacuum fists and hair needles keep Bolt objects in their Cast, and advanceBolts steps
 * these each tick, sweeping for walls and enemies and striking the nearest victim. Gravity and the
 * truth-seeking sphere instead act on whatever lies inside a sphere. A cast ends when its duration
 * runs out, when the caster turns invalid, when a mob's target is lost during windup, or on level
 * leave or server stop; each of these removes it from ACTIVE.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class KaguyaTechniques {
    /**
     * Each constant holds its chakra cost, its cooldown added to level time when cast, its windup
     * ticks of charge visuals before release and its active ticks after release; HEAVENLY_GRAVITY,
     * for example, charges for about 40 ticks and then acts for 100.
     */
    public enum Move {
        ALL_KILLING_ASH_BONES(180, 180, 24, 40),
        EIGHTY_GODS_VACUUM_ATTACK(220, 240, 30, 60),
        RABBIT_HAIR_NEEDLE(160, 220, 24, 35),
        HEAVENLY_GRAVITY(260, 320, 40, 100),
        EXPANSIVE_TRUTH_SEEKING_BALL(400, 600, 80, 160);

        public final int cost;
        public final int cooldown;
        public final int windup;
        public final int duration;

        Move(int cost, int cooldown, int windup, int duration) {
            this.cost = cost;
            this.cooldown = cooldown;
            this.windup = windup;
            this.duration = duration;
        }

        /**
         * Lower-case constant name, such as heavenly_gravity; it builds the cooldown key and the
         * last-technique record, and it is the id that supports and request match.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Only the truth-seeking ball asks JutsuMastery for its cost, passing its base cost of
         * 400; every other move pays its fixed cost.
         */
        int costFor(LivingEntity caster) {
            return this == EXPANSIVE_TRUTH_SEEKING_BALL
                ? JutsuMastery.cost(caster, RinneSharinganProgression.POWER.toString(), id(), cost)
                : cost;
        }
    }

    public static final String POWER = "kaguya";
    public static final int ASH_BONE_COLOR = 0xA0A0A0;
    /**
     * Ticks after release before the rift bone fires; the rift portal and its preview line are
     * also sent for this many ticks.
     */
    private static final int RIFT_SHOT_DELAY = 16;
    /**
     * Sideways distance of each rift candidate from the aim point.
     */
    private static final double RIFT_OFFSET = 7.0;
    /**
     * Ticks passed to ChakraChargingDisruption when a needle lands on a server player.
     */
    private static final int NEEDLE_CHARGE_SEAL_TICKS = 80;

    private enum Kind { ASH, FIST, HAIR }

    /**
     * One projectile in flight. It is placed and aimed on its first advance, then moves by
     * velocity each tick until it strikes someone, meets a wall, enters an unloaded block or has
     * covered range(). hand picks the palm an ash bone starts from; other kinds leave it 0.
     */
    private static final class Bolt {
        final Kind kind;
        /**
         * Each bolt takes its own key from the shared counter, so its visual can be refreshed
         * apart from the others.
         */
        final int visual = nextVisualKey++;
        Vec3 velocity;
        Vec3 position;
        double distance;
        boolean launched;
        /**
         * Set only on the rift bone: it keeps its constructed position and velocity, skips
         * tracking and gets the short 14 range.
         */
        boolean fixedCourse;
        final int hand;
        /**
         * A bolt is spent on its first victim, so this set never holds more than one id.
         */
        final Set<UUID> hit = new HashSet<>();

        Bolt(Kind kind, Vec3 origin, Vec3 velocity) { this(kind, origin, velocity, 0); }
        Bolt(Kind kind, Vec3 origin, Vec3 velocity, int hand) {
            this.kind = kind;
            this.position = origin;
            this.velocity = velocity;
            this.hand = hand;
        }

        JutsuVisuals.Shape shape() {
            return switch (kind) {
                case ASH -> JutsuVisuals.Shape.KAGUYA_ASH_BONE;
                case FIST -> JutsuVisuals.Shape.KAGUYA_VACUUM_FIST;
                case HAIR -> JutsuVisuals.Shape.KAGUYA_HAIR_NEEDLE;
            };
        }
        /**
         * Vacuum fists use size 1.35 in the wall, search and contact tests; the other kinds use
         * 1.0.
         */
        double size() { return kind == Kind.FIST ? 1.35 : 1.0; }
        /**
         * Maximum travel: 14 for the rift bone, else 88 for ash, 18 for fists and 48 for hair. At
         * launch speeds that is 40 ticks for a bone at 2.2, about 11 for a fist at 1.6 and 15 for
         * a needle at 3.2.
         */
        double range() { return fixedCourse ? 14.0 : kind == Kind.ASH ? 88.0 : kind == Kind.FIST ? 18.0 : 48.0; }
    }

    private static final int CHAKRA_COLOR = 0xEEE7D8;
    /**
     * State of one technique for one caster, from cast until removal. The constructor fixes the
     * aim point, the gravity and sphere geometry and, for ash bones, the optional rift and the two
     * palm bones.
     */
    private static final class Cast {
        final Move move;
        final LivingEntity target;
        final ServerLevel level;
        final Vec3 origin;
        final Vec3 center;
        final Vec3 direction;
        final Vec3 gravityCenter;
        final Vec3 ashRift;
        final double gravityRadius;
        Vec3 sphereCenter;
        final List<Bolt> bolts = new ArrayList<>();
        final Set<UUID> hairHits = new HashSet<>();
        final Set<UUID> sphereHits = new HashSet<>();
        // Age at which each victim can be struck by a vacuum fist again.
        final Map<UUID, Integer> fistReady = new HashMap<>();
        /**
         * Four keys are reserved per cast: the area or sphere effect, one per palm charge, and the
         * hair fan.
         */
        final int visual = nextVisualKey++;
        final int[] palmVisuals = {nextVisualKey++, nextVisualKey++};
        final int hairVisual = nextVisualKey++;
        /**
         * Raised once per tick before it is read, so windup covers ages 1 to windup - 1 and
         * release happens when age equals windup.
         */
        int age;

        Cast(LivingEntity caster, LivingEntity target, Move move) {
            this.move = move;
            this.target = target;
            level = (ServerLevel) caster.m_9236_();
            origin = caster.m_146892_();
            // With no target, the aim is where the caster's look ray, cut to the move's range,
            // meets a block or ends.
            center = target == null
                    ? aimPoint(caster, range(move))
                    : target.m_20191_().m_82399_();
            Vec3 delta = center.m_82546_(origin);
            // When the aim point coincides with the eye (squared distance under 1e-8), normalising
            // has no direction to give, so the look vector is used instead.
            direction = delta.m_82556_() < 1.0E-8 ? caster.m_20154_() : delta.m_82541_();
            gravityCenter = origin.m_165921_(center, 0.5);
            // Half the eye-to-aim distance plus 1.5, clamped to 9..26: a 20-block cast gives 11.5,
            // a 4-block one 9 and a 60-block one 26. Centred on the midpoint, the field then
            // reaches 1.5 past both the eye and the aim when the clamp does not apply.
            gravityRadius = Math.max(9.0, Math.min(26.0, origin.m_82554_(center) * 0.5 + 1.5));
            // The sphere starts 2.5 behind the caster along direction and 2 above the eye; cast
            // may move it to a checked spawn point.
            sphereCenter = origin
                    .m_82546_(direction.m_82490_(2.5))
                    .m_82520_(0.0, 2.0, 0.0);
            // A wounded Kaguya opens a side rift that fires an extra bone.
            ashRift = move == Move.ALL_KILLING_ASH_BONES
                    && caster instanceof KaguyaEntity
                    && caster.m_21223_() <= caster.m_21233_() * 0.5f
                    ? findAshRift(caster, center, direction)
                    : null;
            // Both palm bones exist from construction so that prepare can draw their charge
            // through bolts 0 and 1; their start and velocity here are provisional, since
            // advanceBolts re-aims them at launch.
            if (move == Move.ALL_KILLING_ASH_BONES) {
                for (int hand = 0; hand < 2; hand++) {
                    Vec3 boneOrigin = palm(caster, direction, hand);
                    bolts.add(new Bolt(Kind.ASH, boneOrigin,
                            center.m_82546_(boneOrigin).m_82541_().m_82490_(2.2), hand));
                }
            }
        }
    }

    /**
     * Casts keyed by caster. The weak keys let an entity that is no longer referenced drop out,
     * while leave and stop remove entries explicitly.
     */
    private static final Map<LivingEntity, Cast> ACTIVE = new WeakHashMap<>();
    /**
     * Shared counter for visual keys, advanced on every Bolt and Cast creation.
     */
    private static int nextVisualKey = 1_500_000_000;

    private KaguyaTechniques() {}

    /**
     * True only when id equals a Move id exactly, so only the lower-case form matches.
     */
    public static boolean supports(String id) {
        return Arrays.stream(Move.values()).anyMatch(move -> move.id().equals(id));
    }

    /**
     * Reports false whenever the level's f_46443_ flag is set, since casts are tracked only on the
     * server side.
     */
    public static boolean busy(LivingEntity caster) {
        return !caster.m_9236_().f_46443_ && ACTIVE.containsKey(caster);
    }

    /**
     * Removing the entry is the whole cancellation: tickEntity then finds nothing and the cast
     * stops advancing.
     */
    static void cancel(LivingEntity caster) {
        if (!caster.m_9236_().f_46443_) ACTIVE.remove(caster);
    }

    /**
     * All checks run before anything is spent: caster state, target, cooldown, chakra and, for the
     * sphere, its spawn point. Only when all pass is chakra taken, the cooldown stored and the
     * Cast registered, so a refused cast costs nothing.
     */
    public static boolean cast(LivingEntity caster, LivingEntity target, Move move) {
        if (!(caster.m_9236_() instanceof ServerLevel) || !caster.m_6084_()
                || caster.m_213877_() || caster.m_5833_() || busy(caster)
                || (caster instanceof Mob mob
                    && (mob.m_21525_() || VillageInvasionEvents.isPaused(mob)))) {
            return false;
        }

        // A target counts only if it is on the same level, is an enemy, lies within the move's
        // range (compared squared, so 48 becomes 2304) and is in sight.
        boolean targetValid = target != null
                && target.m_9236_() == caster.m_9236_()
                && WaterReleaseJutsus.enemy(caster, target)
                && caster.m_20280_(target) <= range(move) * range(move)
                && caster.m_142582_(target);
        // Mobs need a valid target. A player may cast at nothing and then aims along its look, so
        // for players an invalid target is dropped instead of refusing the cast.
        if (!targetValid && !(caster instanceof Player)) return false;
        if (!targetValid) {
            target = null;
        }

        // Each move has its own cooldown entry in persistent data, holding the level time at which
        // it is free again.
        String key = "galdetra:kaguya_cooldown_" + move.id();
        long now = caster.m_9236_().m_46467_();
        if (caster.getPersistentData().m_128454_(key) > now) return false;
        EnergyBar chakra = NormalChakra.get(caster);
        int cost = move.costFor(caster);
        // Whether the caster can afford the move is judged by YachihokoJutsus.available, while the
        // deduction below comes from the chakra bar.
        if (chakra == null || YachihokoJutsus.available(caster) < cost) return false;

        Cast cast = new Cast(caster, target, move);
        // launchCenter adjusts the sphere's spawn from the constructed point. The cast fails if a
        // 0.75 sweep there touches a block or the eye has no clear line to it.
        if (move == Move.EXPANSIVE_TRUTH_SEEKING_BALL) {
            Vec3 spawn = AbilityCollision.launchCenter(caster.m_9236_(), caster,
                    cast.sphereCenter, cast.direction, 0.75);
            HitResult block = AbilityCollision.sweepBlock(caster.m_9236_(), caster,
                    spawn, spawn, 0.75);
            if (block.m_6662_() != HitResult.Type.MISS
                    || !clear(caster, caster.m_146892_(), spawn)) return false;
            cast.sphereCenter = spawn;
        }
        chakra.set(chakra.get() - cost);
        caster.getPersistentData().m_128356_(key, now + move.cooldown);
        ACTIVE.put(caster, cast);
        // Both palm moves take the two-handed pose at once; prepare repeats it during windup.
        if (move == Move.EIGHTY_GODS_VACUUM_ATTACK || move == Move.ALL_KILLING_ASH_BONES) {
            palmPose(caster);
        }
        return true;
    }

    /**
     * supports guards valueOf: heavenly_gravity upper-cases to an exact constant name, and an
     * unknown id returns false before valueOf could throw. The mob's m_5448_ value is passed as
     * target.
     */
    static boolean request(Mob mob, String id) {
        return supports(id) && cast(mob, mob.m_5448_(), Move.valueOf(id.toUpperCase(Locale.ROOT)));
    }

    /**
     * Reach for target checks and look aiming: 9 for the sphere, 18 for the vacuum attack and 48
     * for the rest.
     */
    private static double range(Move move) {
        return move == Move.EXPANSIVE_TRUTH_SEEKING_BALL ? 9.0
                : move == Move.EIGHTY_GODS_VACUUM_ATTACK ? 18.0 : 48.0;
    }

    /**
     * Traces from the eye along the look vector for range blocks against collider shapes, ignoring
     * fluids, and returns the location of the result.
     */
    private static Vec3 aimPoint(LivingEntity caster, double range) {
        Vec3 start = caster.m_146892_();
        Vec3 end = start.m_82549_(caster.m_20154_().m_82490_(range));
        return caster.m_9236_().m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).m_82450_();
    }

    /**
     * Derives a unit sideways vector from direction and world up. If the raw result is nearly zero
     * (squared length under 1e-8), as when direction is vertical, the x axis is used.
     */
    private static Vec3 side(Vec3 direction) {
        Vec3 side = direction.m_82537_(new Vec3(0.0, 1.0, 0.0));
        return side.m_82556_() < 1.0E-8 ? new Vec3(1.0, 0.0, 0.0) : side.m_82541_();
    }

    /**
     * Tries the point RIFT_OFFSET to one side of the aim, then the opposite side. It returns the
     * first point that passes the level checks, has clear lines from the caster's eye and on to
     * the aim, and whose 0.12 sweep touches no block; null means no rift.
     */
    private static Vec3 findAshRift(LivingEntity caster, Vec3 aim, Vec3 direction) {
        Vec3 offset = side(direction).m_82490_(RIFT_OFFSET);
        for (Vec3 candidate : List.of(aim.m_82549_(offset), aim.m_82546_(offset))) {
            BlockPos pos = BlockPos.m_274446_(candidate);
            if (caster.m_9236_().m_46805_(pos)
                    && caster.m_9236_().m_6857_().m_61937_(pos)
                    && clear(caster, caster.m_146892_(), candidate)
                    && clear(caster, candidate, aim)
                    && AbilityCollision.sweepBlock(caster.m_9236_(), caster,
                            candidate, candidate, 0.12).m_6662_()
                    == HitResult.Type.MISS) return candidate;
        }
        return null;
    }

    /**
     * Hand 0 sits 0.38 to the negative side and hand 1 0.38 to the positive side; both are 0.38
     * forward and 0.43 below the eye.
     */
    private static Vec3 palm(LivingEntity caster, Vec3 direction, int hand) {
        Vec3 side = side(direction);
        return caster.m_146892_()
                .m_82549_(side.m_82490_(hand == 0 ? -0.38 : 0.38))
                .m_82549_(direction.m_82490_(0.38))
                .m_82520_(0.0, -0.43, 0.0);
    }

    private static void palmPose(LivingEntity caster) {
        JutsuVisuals.handCast(caster, false, HumanoidArm.LEFT);
        JutsuVisuals.handCast(caster, false, HumanoidArm.RIGHT);
    }

    /**
     * True when a collider-shape trace between the points, ignoring fluids, meets no block.
     */
    private static boolean clear(LivingEntity caster, Vec3 start, Vec3 end) {
        return caster.m_9236_().m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster))
                .m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Bolt and sphere hits use this stricter test, which adds TenTailsMadaraEntity.blocksNinjutsu;
     * cast and the mob windup check use WaterReleaseJutsus.enemy alone.
     */
    private static boolean enemy(LivingEntity caster, LivingEntity target) {
        return WaterReleaseJutsus.enemy(caster, target)
                && !TenTailsMadaraEntity.blocksNinjutsu(target, caster);
    }

    /**
     * Returns whether m_6469_ accepted the damage; callers apply effects and record hits only when
     * it did.
     */
    private static boolean damage(LivingEntity caster, LivingEntity target, float amount) {
        return target.m_6469_(caster.m_269291_().m_269104_(caster, caster), amount);
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        tickEntity(event.getEntity());
    }

    /**
     * Each call either aborts the cast, advances its windup, or runs one active tick of the move.
     * Entities with no cast return at once.
     */
    static void tickEntity(LivingEntity caster) {
        if (caster.m_9236_().f_46443_) return;
        Cast cast = ACTIVE.get(caster);
        if (cast == null) return;
        // Only a mob in windup needs its target to stay valid; after release, or for players, a
        // lost target leaves the cast running.
        boolean directOrder = !(caster instanceof Player) && cast.age < cast.move.windup;
        if (!caster.m_6084_() || caster.m_213877_() || caster.m_5833_()
                || caster.m_9236_() != cast.level
                || (directOrder && (cast.target == null || !cast.target.m_6084_()
                || cast.target.m_213877_() || cast.target.m_9236_() != cast.level
                || !WaterReleaseJutsus.enemy(caster, cast.target)))
                || (caster instanceof Mob mob
                    && (mob.m_21525_() || VillageInvasionEvents.isPaused(mob)))) {
            ACTIVE.remove(caster);
            return;
        }

        cast.age++;
        if (cast.age < cast.move.windup) {
            prepare(caster, cast);
            return;
        }
        // Ticks since release: with a 24-tick windup, cast.age 24 gives 0, and bones end by
        // cast.age 63, when age reaches duration - 1 = 39.
        int age = cast.age - cast.move.windup;
        if (age == 0) {
            // Records the released move once, on the first active tick.
            caster.getPersistentData().m_128359_(
                    "galdetra:last_kaguya_technique", cast.move.id());
        }
        switch (cast.move) {
            case ALL_KILLING_ASH_BONES -> {
                // At release a wounded Kaguya shows the rift and a preview line, both lasting
                // RIFT_SHOT_DELAY ticks. The line is traced from the rift past the aim until a
                // block stops it.
                if (cast.ashRift != null && age == 0) {
                    JutsuVisuals.send(caster, JutsuVisuals.Shape.SPACE_SWAP, cast.ashRift,
                            cast.ashRift, 0x9774D8, 1.0, RIFT_SHOT_DELAY);
                    Vec3 riftEnd = cast.level.m_45547_(new ClipContext(cast.ashRift,
                            cast.ashRift.m_165921_(cast.center, 2.0), ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, caster)).m_82450_();
                    JutsuVisuals.send(caster, JutsuVisuals.Shape.LINE, cast.ashRift,
                            riftEnd, ASH_BONE_COLOR, 0.24, RIFT_SHOT_DELAY);
                    cast.level.m_5594_(null, BlockPos.m_274446_(cast.ashRift),
                            SoundEvents.f_11852_, caster.m_5720_(), 0.85f, 0.65f);
                }
                // The rift bone fires only at exactly RIFT_SHOT_DELAY, and only if the rift is
                // still in view of the original eye point and clear of blocks; otherwise no third
                // bone appears.
                if (cast.ashRift != null && age == RIFT_SHOT_DELAY
                        && clear(caster, cast.origin, cast.ashRift)
                        && AbilityCollision.sweepBlock(cast.level, caster,
                                cast.ashRift, cast.ashRift, 0.12).m_6662_() == HitResult.Type.MISS) {
                    Bolt riftBolt = new Bolt(Kind.ASH, cast.ashRift,
                            cast.center.m_82546_(cast.ashRift).m_82541_().m_82490_(2.2));
                    riftBolt.fixedCourse = true;
                    cast.bolts.add(riftBolt);
                }
                advanceBolts(caster, cast, age);
                if (cast.ashRift != null && age >= RIFT_SHOT_DELAY
                        && (cast.bolts.isEmpty() || age >= cast.move.duration - 1)) {
                    // ashRift is non-null only for a KaguyaEntity, so this cast holds. The cast is
                    // removed on the same tick by the checks below, so recover runs at most once
                    // per cast.
                    NpcSupplementalJutsus.recover((KaguyaEntity) caster, 24);
                }
                // Without a rift the cast ends once both bones are spent; with one it waits at
                // least until the rift shot tick.
                if (cast.bolts.isEmpty() && (cast.ashRift == null || age >= RIFT_SHOT_DELAY)) {
                    ACTIVE.remove(caster);
                }
            }
            case EIGHTY_GODS_VACUUM_ATTACK -> {
                // Two fists per tick for the first 40 active ticks, 80 in all, with the pose
                // renewed every 4; the last 20 ticks only carry fists already in flight.
                if (age < 40) {
                    emitFists(caster, cast, age);
                    if (age % 4 == 0) palmPose(caster);
                }
                advanceBolts(caster, cast, age);
            }
            case RABBIT_HAIR_NEEDLE -> {
                // Needle volleys fire on active ages 0, 2, 4 and 6, eight needles each, 32 in all.
                if (age < 8 && age % 2 == 0) emitHair(caster, cast, age);
                advanceBolts(caster, cast, age);
            }
            case HEAVENLY_GRAVITY -> gravity(caster, cast, age);
            case EXPANSIVE_TRUTH_SEEKING_BALL -> expandSphere(caster, cast, age);
        }
        // The duration limit applies to every move and drops any bolts still in flight.
        if (age >= cast.move.duration - 1) ACTIVE.remove(caster);
    }

    /**
     * Charge visuals are refreshed every 4th windup tick with a 6-tick lifetime, so each lasts
     * until the next refresh.
     */
    private static void prepare(LivingEntity caster, Cast cast) {
        if (cast.age % 4 != 0) return;
        if (cast.move == Move.EXPANSIVE_TRUTH_SEEKING_BALL) {
            // Grows from 0.25 toward 0.75 over the windup: at age 40 of 80 it is 0.25 + 20/80 =
            // 0.5.
            double prepProgress = 0.25 + 0.5 * cast.age / cast.move.windup;
            JutsuVisuals.refresh(caster, JutsuVisuals.Shape.KAGUYA_TRUTH_SPHERE,
                    cast.sphereCenter, cast.sphereCenter, 0x060608, prepProgress, 6, cast.visual);
            cast.level.m_8767_(ParticleTypes.f_123762_,
                    cast.sphereCenter.f_82479_, cast.sphereCenter.f_82480_, cast.sphereCenter.f_82481_,
                    5, 0.4, 0.4, 0.4, 0.01);
            return;
        } else if (cast.move == Move.HEAVENLY_GRAVITY) {
            JutsuVisuals.refresh(caster, JutsuVisuals.Shape.KAGUYA_GRAVITY,
                    cast.gravityCenter, cast.gravityCenter, 0xB8B8C0,
                    cast.gravityRadius, 6, cast.visual);
            return;
        } else if (cast.move == Move.RABBIT_HAIR_NEEDLE) {
            hairFan(caster, cast);
            return;
        } else {
            // The remaining moves are the two palm attacks. Each palm shows a charge growing from
            // 0.5 toward 1.0, and ash bones also grow their bone from 0.15 toward 0.7 under the
            // constructed bolts' keys.
            Vec3 aim = currentAim(caster, cast);
            Vec3 direction = aim.m_82546_(caster.m_146892_()).m_82541_();
            for (int hand = 0; hand < 2; hand++) {
                Vec3 charge = palm(caster, direction, hand);
                JutsuVisuals.refresh(caster, JutsuVisuals.Shape.KAGUYA_PALM_CHARGE,
                        charge, charge.m_82549_(direction), CHAKRA_COLOR,
                        0.5 + 0.5 * cast.age / cast.move.windup, 6, cast.palmVisuals[hand]);
                if (cast.move == Move.ALL_KILLING_ASH_BONES) {
                    JutsuVisuals.refresh(caster, JutsuVisuals.Shape.KAGUYA_ASH_BONE,
                            charge, charge.m_82549_(direction), ASH_BONE_COLOR,
                            0.15 + 0.55 * cast.age / cast.move.windup, 6, cast.bolts.get(hand).visual);
                }
            }
            palmPose(caster);
        }
    }

    /**
     * Draws the hair fan just above the eye, starting 0.16 behind it and pointing at the current
     * aim; windup and each needle volley refresh the same key.
     */
    private static void hairFan(LivingEntity caster, Cast cast) {
        Vec3 eye = caster.m_146892_().m_82520_(0.0, 0.18, 0.0);
        Vec3 direction = currentAim(caster, cast).m_82546_(eye).m_82541_();
        JutsuVisuals.refresh(caster, JutsuVisuals.Shape.KAGUYA_HAIR_FAN,
                eye.m_82546_(direction.m_82490_(0.16)), eye.m_82549_(direction), CHAKRA_COLOR,
                1.0, 6, cast.hairVisual);
    }

    /**
     * Players re-aim along their look on every call; mobs follow a live target on the same level
     * and otherwise keep the constructed aim point.
     */
    private static Vec3 currentAim(LivingEntity caster, Cast cast) {
        if (caster instanceof Player) return aimPoint(caster, range(cast.move));
        return cast.target != null && cast.target.m_6084_()
                && cast.target.m_9236_() == cast.level
                ? cast.target.m_20191_().m_82399_() : cast.center;
    }

    /**
     * Each hand picks lane (age*2 + hand) % 5, a sideways offset of -0.12 to 0.12 at the palm that
     * is doubled at the aim, and a height offset of -0.18, 0 or 0.18 from (age + hand) % 3. At age
     * 0 the hands get lanes 0 and 1, so -0.12 and -0.06, with heights -0.18 and 0.
     */
    private static void emitFists(LivingEntity caster, Cast cast, int age) {
        Vec3 eye = caster.m_146892_();
        Vec3 aim = currentAim(caster, cast);
        Vec3 forward = aim.m_82546_(eye).m_82541_();
        Vec3 side = side(forward);
        for (int hand = 0; hand < 2; hand++) {
            int lane = (age * 2 + hand) % 5;
            double horizontal = (lane - 2) * 0.06;
            double vertical = ((age + hand) % 3 - 1) * 0.18;
            Vec3 start = palm(caster, forward, hand).m_82549_(side.m_82490_(horizontal));
            Vec3 target = aim.m_82549_(side.m_82490_(horizontal * 2.0)).m_82520_(0.0, vertical, 0.0);
            cast.bolts.add(new Bolt(Kind.FIST, start, target.m_82546_(start).m_82541_().m_82490_(1.6)));
        }
    }

    /**
     * A live target is aimed at a share of its height that cycles by volley: ages 0 and 6 use
     * 0.35, age 2 uses 0.5 and age 4 uses 0.65. Without one, players aim along their look at 48
     * and mobs at the constructed point.
     */
    private static void emitHair(LivingEntity caster, Cast cast, int age) {
        Vec3 eye = caster.m_146892_().m_82520_(0.0, 0.2, 0.0);
        Vec3 aim;
        if (cast.target != null && cast.target.m_6084_()
                && cast.target.m_9236_() == cast.level) {
            aim = cast.target.m_20182_().m_82520_(
                    0.0, cast.target.m_20206_() * (0.35 + 0.15 * ((age / 2) % 3)), 0.0);
        } else if (caster instanceof Player) {
            aim = aimPoint(caster, 48.0);
        } else {
            aim = cast.center;
        }
        Vec3 forward = aim.m_82546_(eye).m_82541_();
        Vec3 side = side(forward);
        hairFan(caster, cast);
        // Eight needles spread from -0.35 to 0.35 sideways at the start and narrow to a quarter of
        // that spread at the aim.
        for (int needle = 0; needle < 8; needle++) {
            double offset = (needle - 3.5) * 0.1;
            Vec3 start = eye.m_82546_(forward.m_82490_(0.22)).m_82549_(side.m_82490_(offset));
            Vec3 target = aim.m_82549_(side.m_82490_(offset * 0.25));
            Vec3 velocity = target.m_82546_(start).m_82541_().m_82490_(3.2);
            Bolt bolt = new Bolt(Kind.HAIR, start, velocity);
            cast.bolts.add(bolt);
        }
    }

    /**
     * For each bolt in turn: launch it the first time, steer it, step it up to its remaining
     * range, stop at walls or unloaded blocks, find the nearest enemy the step touches, draw it,
     * apply that kind's hit, and remove it once spent.
     */
    private static void advanceBolts(LivingEntity caster, Cast cast, int age) {
        Iterator<Bolt> iterator = cast.bolts.iterator();
        while (iterator.hasNext()) {
            Bolt bolt = iterator.next();
            JutsuVisuals.Shape shape = bolt.shape();
            double size = bolt.size();
            if (!bolt.launched) {
                // Unfired palm bones are moved to where the palms are now and aimed at the current
                // aim, so bones leave from where the hands ended the windup.
                if (bolt.kind == Kind.ASH && !bolt.fixedCourse) {
                    Vec3 aim = currentAim(caster, cast);
                    Vec3 direction = aim.m_82546_(caster.m_146892_()).m_82541_();
                    bolt.position = palm(caster, direction, bolt.hand);
                    bolt.velocity = aim.m_82546_(bolt.position).m_82541_().m_82490_(2.2);
                }
                // launchCenter adjusts the start using the visual's radius before the first step;
                // launched makes this happen once.
                bolt.position = AbilityCollision.launchCenter(cast.level, caster,
                        bolt.position, bolt.velocity,
                        JutsuVisualBounds.projectileRadius(shape, size));
                bolt.launched = true;
            }
            // Every bolt except the rift bone has its velocity passed through
            // NpcJutsuCasting.trackVelocity each tick.
            if (!bolt.fixedCourse) {
                bolt.velocity = NpcJutsuCasting.trackVelocity(
                        caster, cast.target, bolt.position, bolt.velocity);
            }
            // The step is the speed capped by the range left: a fist at 1.6 with 0.4 left steps
            // 0.4, and a bolt with nothing left is removed.
            double step = Math.min(bolt.velocity.m_82553_(), bolt.range() - bolt.distance);
            if (step <= 0.001) {
                iterator.remove();
                continue;
            }
            Vec3 start = bolt.position;
            Vec3 next = start.m_82549_(bolt.velocity.m_82541_().m_82490_(step));
            // A step that would end in an unloaded block removes the bolt without damage.
            if (!cast.level.m_46805_(BlockPos.m_274446_(next))) {
                iterator.remove();
                continue;
            }
            BlockHitResult wall = JutsuVisualBounds.projectileWall(
                    cast.level, caster, shape, start, next, size);
            boolean hitBlock = wall.m_6662_() != HitResult.Type.MISS;
            Vec3 end = hitBlock ? wall.m_82450_() : next;
            // Candidates are enemies not yet hit whose box the swept shape touches. After a wall
            // hit, only contacts strictly nearer than the wall point count, so nothing behind the
            // wall is struck.
            List<LivingEntity> hits = cast.level.m_6443_(LivingEntity.class,
                    JutsuVisualBounds.projectileSearch(shape, start, end, size), candidate ->
                    enemy(caster, candidate) && !bolt.hit.contains(candidate.m_20148_())
                            && JutsuVisualBounds.projectileContact(
                                    candidate.m_20191_(), shape, start, end, size)
                                    .filter(point -> !hitBlock || point.m_82557_(start)
                                            < end.m_82557_(start) - 1.0E-9)
                                    .isPresent());
            // Sorted by squared distance from the step start to the contact point, so index 0 is
            // the nearest victim.
            hits.sort(Comparator.comparingDouble(candidate -> JutsuVisualBounds.projectileContact(
                    candidate.m_20191_(), shape, start, end, size)
                    .orElse(candidate.m_20182_()).m_82557_(start)));
            // The drawn segment stops at the first victim's contact, or else at the wall or the
            // step end.
            Vec3 visibleEnd = hits.isEmpty() ? end : JutsuVisualBounds.projectileContact(
                    hits.get(0).m_20191_(), shape, start, end, size).orElse(end);
            JutsuVisuals.projectile(caster, shape, start, visibleEnd,
                    bolt.kind == Kind.ASH ? ASH_BONE_COLOR : CHAKRA_COLOR, size, bolt.visual);
            // Fists also clear hostile projectiles along the drawn segment on every step, whether
            // they strike or not.
            if (bolt.kind == Kind.FIST) intercept(caster, cast, start, visibleEnd, size);

            // Each bolt strikes only the nearest victim and is then spent.
            boolean consumed = false;
            if (!hits.isEmpty()) {
                LivingEntity target = hits.get(0);
                bolt.hit.add(target.m_20148_());
                // Ash deals 42 damage plus a 100-tick amplifier-2 effect, with a decay visual
                // where the bone entered.
                if (bolt.kind == Kind.ASH) {
                    if (damage(caster, target, 42.0f)) {
                        target.m_7292_(new MobEffectInstance(
                                MobEffects.f_19615_, 100, 2));
                        var box = target.m_20191_();
                        // The bone end is clamped into the victim's box so the decay is drawn on
                        // the body, then pulled 0.3 back along the flight.
                        Vec3 boneImpact = new Vec3(
                                Mth.m_14008_(visibleEnd.f_82479_, box.f_82288_, box.f_82291_),
                                Mth.m_14008_(visibleEnd.f_82480_, box.f_82289_, box.f_82292_),
                                Mth.m_14008_(visibleEnd.f_82481_, box.f_82290_, box.f_82293_));
                        Vec3 decayCenter = boneImpact.m_82546_(
                                bolt.velocity.m_82541_().m_82490_(0.3));
                        // Decay size follows height: an entity 1.8 tall gives 1.17, inside the 0.7
                        // to 1.4 clamp.
                        JutsuVisuals.send(caster, JutsuVisuals.Shape.KAGUYA_ASH_DECAY,
                                decayCenter, decayCenter, ASH_BONE_COLOR,
                                Math.max(0.7, Math.min(1.4,
                                        target.m_20206_() * 0.65)), 20);
                        cast.level.m_8767_(ParticleTypes.f_123783_,
                                target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
                                12, 0.3, 0.5, 0.3, 0.02);
                    }
                    // The bone is spent even when the damage was refused.
                    consumed = true;
                } else if (bolt.kind == Kind.FIST) {
                    // A victim takes fist damage at most once per 6 ticks: a hit at active age 10
                    // stores 16, and the default -1 lets the first hit through. Fists stopped by
                    // this gate are still spent.
                    if (cast.fistReady.getOrDefault(target.m_20148_(), -1) <= age
                            && damage(caster, target, 14.0f)) {
                        cast.fistReady.put(target.m_20148_(), age + 6);
                        Vec3 push = bolt.velocity.m_82541_();
                        // Knockback along the flight: 0.35 horizontally with a 0.08 lift.
                        target.m_5997_(push.f_82479_ * 0.35, 0.08, push.f_82481_ * 0.35);
                        target.f_19864_ = true;
                        Vec3 fistHit = JutsuVisualBounds.projectileContact(
                                target.m_20191_(), shape, start, end, size).orElse(end);
                        JutsuVisuals.send(caster, JutsuVisuals.Shape.KAGUYA_VACUUM_IMPACT,
                                fistHit, fistHit.m_82549_(push), CHAKRA_COLOR, 0.7, 9);
                        cast.level.m_8767_(ParticleTypes.f_123796_,
                                target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
                                5, 0.25, 0.25, 0.25, 0.04);
                    }
                    consumed = true;
                } else {
                    // Needles hurt each victim once per cast, tracked in hairHits across all
                    // needles. The id is stored only when damage lands, so a later needle may
                    // retry after a refused hit.
                    if (!cast.hairHits.contains(target.m_20148_())
                            && damage(caster, target, 24.0f)) {
                        cast.hairHits.add(target.m_20148_());
                        // A landed needle applies a 40-tick amplifier-3 effect, drains 40 through
                        // CanonExpansionEvents and calls FireBreathingCasting.clear. Server
                        // players also have hand signs interrupted and charging disrupted for
                        // NEEDLE_CHARGE_SEAL_TICKS.
                        target.m_7292_(new MobEffectInstance(
                                MobEffects.f_19597_, 40, 3));
                        CanonExpansionEvents.drain(target, 40);
                        FireBreathingCasting.clear(target);
                        if (target instanceof ServerPlayer player) {
                            HandSignCasting.interrupt(player);
                            ChakraChargingDisruption.apply(player,
                                    NEEDLE_CHARGE_SEAL_TICKS);
                        }
                        ByakuganEvents.palmStrikeVisual(caster, target, 2);
                    }
                    consumed = true;
                }
            }
            // Bolts that reached a wall without striking anyone leave an impact visual; needles
            // leave none.
            if (hitBlock && !consumed) {
                if (bolt.kind == Kind.ASH) {
                    JutsuVisuals.send(caster, JutsuVisuals.Shape.KAGUYA_ASH_DECAY, end, end,
                            ASH_BONE_COLOR, 0.55, 12);
                } else if (bolt.kind == Kind.FIST) {
                    JutsuVisuals.send(caster, JutsuVisuals.Shape.KAGUYA_VACUUM_IMPACT, end,
                            end.m_82549_(bolt.velocity.m_82541_()), CHAKRA_COLOR, 0.5, 9);
                }
            }
            // The position moves to the unclipped step end; a bolt that hit a wall is removed just
            // below anyway.
            bolt.position = next;
            bolt.distance += step;
            if (consumed || hitBlock || bolt.distance >= bolt.range()) iterator.remove();
        }
    }

    /**
     * Finds projectiles that the fist's swept shape touches, skipping the caster's own and those
     * whose owner is a living non-enemy; one without a living owner qualifies whenever touched.
     * m_146870_ is called on each match, followed by a small particle puff.
     */
    private static void intercept(LivingEntity caster, Cast cast,
                                  Vec3 start, Vec3 end, double radius) {
        var shape = JutsuVisuals.Shape.KAGUYA_VACUUM_FIST;
        for (Projectile projectile : cast.level.m_6443_(Projectile.class,
                JutsuVisualBounds.projectileSearch(shape, start, end, radius),
                candidate -> candidate.m_19749_() != caster && (!(candidate.m_19749_()
                        instanceof LivingEntity owner)
                        || WaterReleaseJutsus.enemy(caster, owner))
                        && JutsuVisualBounds.projectileContact(
                                candidate.m_20191_(), shape, start, end, radius).isPresent())) {
            projectile.m_146870_();
            cast.level.m_8767_(ParticleTypes.f_123796_,
                    projectile.m_20185_(), projectile.m_20186_(), projectile.m_20189_(),
                    4, 0.15, 0.15, 0.15, 0.02);
        }
    }

    /**
     * Refreshes the field visual every 5 ticks with a 7-tick lifetime. Every living entity whose
     * box meets the sphere then gets a 15-tick amplifier-2 effect and 0.3 more downward speed.
     * Unlike bolt and sphere hits there is no enemy test; only the m_6084_, m_5833_ and m_7500_
     * checks filter entities.
     */
    private static void gravity(LivingEntity caster, Cast cast, int age) {
        if (age % 5 == 0) {
            JutsuVisuals.refresh(caster, JutsuVisuals.Shape.KAGUYA_GRAVITY,
                    cast.gravityCenter, cast.gravityCenter, 0xB8B8C0,
                    cast.gravityRadius, 7, cast.visual);
        }
        AABB bounds = new AABB(cast.gravityCenter, cast.gravityCenter)
                .m_82400_(cast.gravityRadius);
        for (LivingEntity entity : cast.level.m_6443_(LivingEntity.class, bounds,
                candidate -> candidate.m_6084_() && !candidate.m_5833_()
                        && !(candidate instanceof Player player && player.m_7500_())
                        && AbilityCollision.intersectsSphere(
                                candidate.m_20191_(),
                                cast.gravityCenter, cast.gravityRadius))) {
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 15, 2));
            Vec3 velocity = entity.m_20184_();
            // A vertical speed of -1.0 becomes -1.2, not -1.3; the horizontal parts are kept.
            entity.m_20334_(velocity.f_82479_, Math.max(-1.2, velocity.f_82480_ - 0.3), velocity.f_82481_);
            entity.f_19864_ = true;
            // Every 10 ticks, grounded entities kick up particles of the block beneath them unless
            // m_60795_ holds for it.
            if (age % 10 == 0 && entity.m_20096_()) {
                BlockState state = cast.level.m_8055_(
                        entity.m_20183_().m_7495_());
                if (!state.m_60795_()) cast.level.m_8767_(
                        new BlockParticleOption(ParticleTypes.f_123794_, state),
                        entity.m_20185_(), entity.m_20186_() + 0.08, entity.m_20189_(),
                        3, 0.25, 0.02, 0.25, 0.02);
            }
        }
    }

    private static void expandSphere(LivingEntity caster, Cast cast, int age) {
        // The radius grows linearly from 0.75 at active age 0 to 12 at age duration - 1 = 159; at
        // age 53 it is 0.75 + 11.25*53/159 = 4.5.
        double radius = 0.75 + 11.25 * age / (cast.move.duration - 1.0);
        JutsuVisuals.refresh(caster, JutsuVisuals.Shape.KAGUYA_TRUTH_SPHERE,
                cast.sphereCenter, cast.sphereCenter, 0x060608, radius, 3, cast.visual);
        Vec3 center = cast.sphereCenter;
        AABB bounds = new AABB(center, center).m_82400_(radius);
        // Enemies whose box meets the sphere and whose centre has a clear line from the sphere
        // centre take 64 yin-yang typed damage once per cast; as with needles, the id is stored
        // only when damage lands.
        for (LivingEntity target : cast.level.m_6443_(LivingEntity.class, bounds,
                candidate -> enemy(caster, candidate)
                        && !cast.sphereHits.contains(candidate.m_20148_())
                        && AbilityCollision.intersectsSphere(
                                candidate.m_20191_(), center, radius)
                        && clear(caster, center, candidate.m_20191_().m_82399_()))) {
            if (target.m_6469_(JutsuDamage.typed(caster.m_269291_()
                    .m_269104_(caster, caster),
                    AbilityVisualProfile.Family.YIN_YANG), 64.0f)) {
                cast.sphereHits.add(target.m_20148_());
            }
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Removes the cast of any living entity leaving a server-side level, so it cannot resume
        // later.
        if (!event.getLevel().f_46443_
                && event.getEntity() instanceof LivingEntity entity) {
            ACTIVE.remove(entity);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // ACTIVE is static, so clearing it on server stop keeps casts from carrying into a later
        // server started in the same process.
        ACTIVE.clear();
    }
}
