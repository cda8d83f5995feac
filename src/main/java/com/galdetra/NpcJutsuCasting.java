/*
 * Runs server-side jutsu casting for NPC mobs. A request validates the mob, its target, cooldowns
 * and whether the id is supported, grants the ability and queues one Cast per mob in CASTS. The
 * living-tick handler then advances that cast through windup, key press and execution until cancel
 * removes it. Boss power requests are passed to their own handlers, and chakra projectiles fired
 * by boss mobs have their launch turned and are steered each call using target and owner UUIDs
 * kept in the projectile's persistent data. Per-entity animation playback lives in ACTIVE and is
 * replayed to players who begin tracking the entity, while ability definitions read from power
 * JSON are cached until a reload or server stop.
 */
package com.galdetra;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.DefaultPowerHolder;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.IPowerValidator;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class NpcJutsuCasting {
    private NpcJutsuCasting() {}

    /**
     * Holds a technique animation code and the game time its playback began, so its current age is
     * the game time now minus started.
     */
    private record Playback(int technique, long started) {}
    /**
     * Each entity keeps up to two playbacks: key true holds the latest code that signs() accepts,
     * and key false holds the latest of any other code. Weak keys let entities that are no longer
     * referenced drop out on their own.
     */
    private static final Map<LivingEntity, Map<Boolean, Playback>> ACTIVE = new WeakHashMap<>();
    /**
     * Holds at most one queued cast per mob. Having an entry here is what makes busy() true and
     * what makes the tick handler drive tickCombat for that mob.
     */
    private static final Map<Mob, Cast> CASTS = new WeakHashMap<>();
    /**
     * Maps a power name to the "abilities" object of its JSON. It fills lazily in definition() and
     * is emptied on each data reload and on server stop.
     */
    private static final Map<String, JsonObject> DEFINITIONS = new HashMap<>();
    /**
     * Held hand jutsu. They get a windup of 0 or 10 ticks, are ticked every tick while the key
     * stays down, and are the only ids heldAbility reports.
     */
    private static final Set<String> HANDS = Set.of("rasengan", "odama_rasengan", "earth_release_rasengan",
            "fire_release_rasengan", "magnet_rasengan", "rasengan_barrage", "chidori", "onyx_chidori");
    /**
     * The target and owner UUIDs are written together and removed together. trackProjectile only
     * steers a projectile while both are present and the stored owner still matches.
     */
    private static final String TRACK_TARGET = "galdetra:npc_ranged_target";
    private static final String TRACK_OWNER = "galdetra:npc_ranged_owner";
    /**
     * A flag meaning the projectile keeps its launch path; the join handler then only prepares
     * visual bounds for it.
     */
    private static final String FIXED_TRAJECTORY = "galdetra:fixed_trajectory";

    /**
     * Mutable progress of one queued cast. pressed is set once the windup has passed, executed
     * once the effect has started, and finished or an expired timer leads to cancel.
     */
    private static final class Cast {
        final AbilityInstance ability;
        final long started;
        /**
         * The number of ticks between queueing and the first key press.
         */
        final int windup;
        /**
         * Non-null only for medical support casts; the medic then aims at and validates the
         * patient instead of an enemy.
         */
        final LivingEntity patient;
        /**
         * The attack target captured at request time. Boss mobs stay committed to it for the whole
         * cast, while other mobs follow their live attack target.
         */
        final LivingEntity target;
        boolean pressed;
        boolean executed;
        /**
         * Set by finishHeld; tickCombat cancels the cast on the next tick it sees this flag.
         */
        boolean finished;
        /**
         * Records that the key-up for a channelled mystical palm has already been sent, so it is
         * sent only once.
         */
        boolean released;
        /**
         * The game time when a patient's mystical palm channel ends, set 80 ticks after execution.
         */
        long channelUntil;

        Cast(AbilityInstance ability, long started, int windup, LivingEntity patient, LivingEntity target) {
            this.ability = ability;
            this.started = started;
            this.windup = windup;
            this.patient = patient;
            this.target = target;
        }
    }

    /**
     * yasaka_magatama also needs the boss technique's own availability; every other id goes
     * straight to the shared path with no patient.
     */
    static boolean request(Mob mob, String power, String id) {
        if (id.equals("yasaka_magatama") && !BossCombatTechniques.magatamaAvailable(mob)) return false;
        return request(mob, power, id, null);
    }

    /**
     * Returns false when the patient is invalid, when there is no chakra bar, or when chakra falls
     * below the mastery-adjusted cost. mystical_palm uses its own cost, and every other id is
     * priced as delicate illness extraction.
     */
    static boolean requestSupport(ShinobiEntity medic, String id, LivingEntity patient) {
        if (!ShinobiMedicalSupport.validPatient(medic, patient, id, true)) return false;
        ensureCharacterChakra(medic);
        EnergyBar chakra = NormalChakra.get(medic);
        int cost = id.equals("mystical_palm") ? ExpandedJutsu.MYSTICAL_PALM.cost : FiftyJutsu.DELICATE_ILLNESS_EXTRACTION.cost;
        return chakra != null && chakra.get() >= JutsuMastery.cost(medic, "chakra", id, cost)
                && request(medic, "chakra", id, patient);
    }

    /**
     * The order of checks matters: availability, the client side, busy and support are tested
     * before any boss delegation, and cooldowns are only read for ids this class queues itself.
     */
    private static boolean request(Mob mob, String power, String id, LivingEntity patient) {
        // With a patient, only a ShinobiEntity that passes the medic check counts as available; no
        // enemy target is needed.
        boolean available = patient == null ? available(mob)
                : mob instanceof ShinobiEntity medic && ShinobiMedicalSupport.validPatient(medic, patient, id, true);
        if (mob.m_9236_().f_46443_ || !available || busy(mob) || !supported(mob, power, id)) return false;
        // These three powers never create a Cast here. Their own handlers decide, and only a
        // successful request reveals the jutsu.
        if (power.equals("kaguya") || power.equals("uchiha_mangekyo") || power.equals("boss_combat")) {
            boolean requested = power.equals("kaguya") ? KaguyaTechniques.request(mob, id)
                    : power.equals("uchiha_mangekyo") ? UchihaBossActions.request(mob, id)
                    : BossCombatTechniques.request(mob, id);
            if (requested) ShinobiFieldArts.revealForJutsu(mob, id);
            return requested;
        }
        long now = mob.m_9236_().m_46467_();
        // Each cooldown key stores an expiry game time, and a missing key reads as 0, so it never
        // blocks. For example, galdetra:fire_cooldown_<id> at 1200 refuses the request at time
        // 1100. sand_coffin ignores these family keys but still obeys the three checks below.
        for (String family : List.of("jutsu", "fire", "water", "wind", "earth", "lightning",
                "wood", "core", "bijuu", "canon_expansion", "fifty")) {
            if (mob.getPersistentData().m_128454_("galdetra:" + family + "_cooldown_" + id) > now
                    && !id.equals("sand_coffin")) return false;
        }
        if (mob.getPersistentData().m_128454_("galdetra:hundred_cooldown_" + id) > now
                || mob.getPersistentData().m_128454_("galdetra:elemental_cooldown_" + id) > now) return false;
        if (mob.getPersistentData().m_128454_("galdetra:shinobi_expansion_ready_" + id) > now) return false;
        // Melee-style ids need the attack target within 6 blocks, since 36 is the squared
        // distance.
        if ((TaijutsuEvents.handles(id) || id.equals("eight_trigrams_rotation") || id.equals("sixty_four_palms")
                || id.equals("ground_pound")) && mob.m_20280_(mob.m_5448_()) > 36.0) return false;
        AbilityInstance ability = grant(mob, power, id, new HashSet<>());
        // grant can return a locked or cooling ability, so those states are checked here rather
        // than inside grant.
        if (ability == null || !ability.isUnlocked() || ability.isOnCooldown()) return false;
        // Summoning ids use the SUMMONING duration. Chakra ids that are not taijutsu,
        // flying_raijin or halo_hurricane_arrow use 10 ticks for chidori hand jutsu, 0 for the
        // other hand jutsu and NORMAL for the rest. All other powers get 0.
        int windup = id.startsWith("summoning_") ? HandSignCasting.Mode.SUMMONING.duration
                : power.equals("chakra") && !TaijutsuEvents.isTaijutsu(id) && !id.startsWith("flying_raijin")
                && !id.equals("halo_hurricane_arrow") ? HANDS.contains(id)
                ? (id.contains("chidori") ? 10 : 0) : HandSignCasting.Mode.NORMAL.duration : 0;
        // The current attack target is stored as the committed target that bosses keep aiming at.
        CASTS.put(mob, new Cast(ability, mob.m_9236_().m_46467_(), windup, patient, mob.m_5448_()));
        ShinobiFieldArts.revealForJutsu(mob, id);
        // Only casts with a windup that are not rasengan broadcast a hand-sign code: 114 for
        // summoning, 111 for onyx_chidori, 105 for other chidori and 100 otherwise. signs()
        // accepts all four of these codes.
        if (windup > 0 && !id.contains("rasengan")) TaijutsuNetwork.broadcast(mob,
                id.startsWith("summoning_") ? 114 : id.equals("onyx_chidori") ? 111
                : id.contains("chidori") ? 105 : 100);
        return true;
    }

    /**
     * Requires a live enemy target in the same level within 48 blocks (2304 is 48 squared) and in
     * line of sight, with the mob neither recovering nor blocked by canContinueCast.
     */
    static boolean available(Mob mob) {
        LivingEntity target = mob.m_5448_();
        return target != null && !NpcSupplementalJutsus.recovering(mob) && canContinueCast(mob)
                && target.m_9236_() == mob.m_9236_() && WaterReleaseJutsus.enemy(mob, target)
                && mob.m_20280_(target) <= 2304.0 && mob.m_142582_(target);
    }

    /**
     * Blocks transforming bosses, then requires the mob to be alive, not removed, running its AI,
     * not paused by an invasion and not a sitting tamed animal.
     */
    static boolean canContinueCast(Mob mob) {
        if (mob instanceof MomoshikiEntity boss && boss.transforming()) return false;
        if (mob instanceof UrashikiEntity urashiki && urashiki.transforming()) return false;
        return mob.m_6084_() && !mob.m_213877_() && !mob.m_21525_() && !VillageInvasionEvents.isPaused(mob)
                && (!(mob instanceof TamableAnimal tame) || !tame.m_21827_())
                && (!(mob instanceof OrochimaruEntity orochimaru)
                || !orochimaru.isAcquaintance()
                || !SasukeCompanions.staying(mob)
                && (SasukeCompanions.owner(mob) != null || VillageGuardEvents.isGuarding(mob)));
    }

    /**
     * A target stays valid only while it is alive, in the mob's level and not a spectator, with
     * neither side allied to the other. A creative-mode player is also excluded.
     */
    static boolean committedTargetValid(Mob mob, LivingEntity target) {
        return target != null && target != mob && target.m_6084_() && !target.m_213877_()
                && target.m_9236_() == mob.m_9236_()
                && !target.m_5833_() && !mob.m_7307_(target) && !target.m_7307_(mob)
                && (!(target instanceof Player player) || !player.m_7500_());
    }

    /**
     * Priority order: a queued non-support cast's committed target, then the boss technique
     * target, then the fire-breathing target, then the attack target. It returns null when none of
     * these is valid.
     */
    static LivingEntity target(Mob mob) {
        Cast cast = CASTS.get(mob);
        if (cast != null && cast.patient == null && committedTargetValid(mob, cast.target)) return cast.target;
        LivingEntity bossTarget = BossCombatTechniques.target(mob);
        if (committedTargetValid(mob, bossTarget)) return bossTarget;
        LivingEntity breathing = FireBreathingCasting.target(mob);
        if (committedTargetValid(mob, breathing)) return breathing;
        return committedTargetValid(mob, mob.m_5448_()) ? mob.m_5448_() : null;
    }

    static void aimAt(Mob mob, LivingEntity target) {
        if (target == null || !target.m_6084_() || target.m_213877_()
                || target.m_9236_() != mob.m_9236_()) return;
        // The look control is aimed first, and then yaw and pitch are set directly so the facing
        // is correct on this same tick.
        mob.m_21563_().m_24960_(target, 90.0F, 90.0F);
        Vec3 aim = target.m_20191_().m_82399_().m_82546_(mob.m_146892_());
        // Yaw is atan2(-dx, dz) in degrees from the eyes to the target's box centre. For example,
        // a target straight along +X gives atan2(-1, 0) = -90 degrees. The head yaw then copies
        // the body yaw.
        mob.m_146922_((float) Math.toDegrees(Math.atan2(-aim.f_82479_, aim.f_82481_)));
        mob.m_146926_((float) -Math.toDegrees(Math.atan2(aim.f_82480_, aim.m_165924_())));
        mob.m_5616_(mob.m_146908_());
    }

    /**
     * Non-boss owners get preferred back unchanged. A boss keeps preferred only while it is valid
     * (otherwise null) and falls back to target() when no preferred target is given.
     */
    static LivingEntity rangedTarget(LivingEntity owner, LivingEntity preferred) {
        if (!(owner instanceof Mob mob) || !BossProgression.isBoss(mob.m_6095_())) return preferred;
        return preferred != null ? committedTargetValid(mob, preferred) ? preferred : null : target(mob);
    }

    static Vec3 trackVelocity(LivingEntity owner, LivingEntity target, Vec3 from, Vec3 velocity) {
        return trackVelocity(owner, target, from, velocity, 0.0);
    }

    /**
     * Starts from the box centre. When clearance is positive and the block below the target's
     * position has a collision shape, the point is raised to at least feet + clearance + 0.18, so
     * feet at y=64 with clearance 1 give y >= 65.18.
     */
    private static Vec3 targetPoint(LivingEntity target, double clearance) {
        Vec3 point = target.m_20191_().m_82399_();
        if (clearance > 0 && !target.m_9236_().m_8055_(target.m_20183_().m_7495_())
                .m_60812_(target.m_9236_(), target.m_20183_().m_7495_()).m_83281_()) {
            point = new Vec3(point.f_82479_, Math.max(point.f_82480_,
                    target.m_20186_() + clearance + 0.18), point.f_82481_);
        }
        return point;
    }

    static Vec3 launchVelocity(LivingEntity owner, LivingEntity target, Vec3 from, Vec3 velocity,
                               double clearance) {
        // Only a boss with a valid target changes the velocity. If the point was not raised, the
        // velocity comes back untouched.
        if (!(owner instanceof Mob mob) || !BossProgression.isBoss(mob.m_6095_())
                || !committedTargetValid(mob, target)) return velocity;
        Vec3 safe = targetPoint(target, clearance);
        if (safe.equals(target.m_20191_().m_82399_())) return velocity;
        // JutsuAim.rotate receives the velocity together with the eye-to-centre vector and the
        // launch-to-raised-point vector.
        return JutsuAim.rotate(velocity, target.m_20191_().m_82399_().m_82546_(owner.m_146892_()),
                safe.m_82546_(from));
    }

    /**
     * Gated on a live boss owner, a valid target and an owner-to-target distance within 128 blocks
     * (16384 is 128 squared). Any failed gate returns the velocity unchanged.
     */
    static Vec3 trackVelocity(LivingEntity owner, LivingEntity target, Vec3 from, Vec3 velocity,
                              double clearance) {
        if (!(owner instanceof Mob mob) || !BossProgression.isBoss(mob.m_6095_()) || !mob.m_6084_()
                || mob.m_213877_() || !committedTargetValid(mob, target)
                || owner.m_20280_(target) > 16384.0) return velocity;
        double speed = velocity.m_82553_();
        // Near-zero speed has no usable direction, so the velocity is left as it is.
        if (speed < 1.0E-5) return velocity;
        Vec3 center = targetPoint(target, clearance);
        // No steering happens past 96 blocks from the projectile (9216 is 96 squared) or when a
        // block collider lies between the projectile and the aim point.
        if (from.m_82557_(center) > 9216.0 || owner.m_9236_().m_45547_(new ClipContext(from, center,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).m_6662_()
                != HitResult.Type.MISS) return velocity;
        // The lead is in ticks and capped at 3. For example, a distance of 10 at speed 2 gives 5
        // ticks, which is capped to 3, so the target's motion is added three times.
        double lead = Math.min(3.0, from.m_82554_(center) / speed);
        Vec3 predicted = center.m_82549_(target.m_20184_().m_82490_(lead));
        // When the aim point was raised for clearance, the predicted point is not allowed to sink
        // below it.
        if (center.f_82480_ > target.m_20191_().m_82399_().f_82480_ + 1.0E-5) {
            predicted = new Vec3(predicted.f_82479_, Math.max(center.f_82480_, predicted.f_82480_),
                    predicted.f_82481_);
        }
        Vec3 desired = predicted.m_82546_(from).m_82541_();
        // Blends 84% of the current direction with 16% of the desired one and then restores the
        // old speed, so only the heading changes. Heading (1,0,0) toward desired (0,0,1) turns
        // about 10.8 degrees per call.
        return velocity.m_82541_().m_82490_(0.84).m_82549_(desired.m_82490_(0.16))
                .m_82541_().m_82490_(speed);
    }

    /**
     * Besides setting the flag, removing both tracking keys makes trackProjectile return at once
     * for this projectile.
     */
    static void lockTrajectory(Projectile projectile) {
        CompoundTag data = projectile.getPersistentData();
        data.m_128379_(FIXED_TRAJECTORY, true);
        data.m_128473_(TRACK_TARGET);
        data.m_128473_(TRACK_OWNER);
    }

    /**
     * Clears any fixed flag so tracking can resume. This check does not require a boss, but
     * trackProjectile strips the tags again when the owner is not a boss.
     */
    static void trackProjectileAt(Projectile projectile, LivingEntity target) {
        if (!(projectile.m_19749_() instanceof Mob owner)
                || !committedTargetValid(owner, target)) return;
        projectile.getPersistentData().m_128473_(FIXED_TRAJECTORY);
        projectile.getPersistentData().m_128362_(TRACK_TARGET, target.m_20148_());
        projectile.getPersistentData().m_128362_(TRACK_OWNER, owner.m_20148_());
    }

    /**
     * Only boss owners firing chakra projectiles are tagged, and the ten tails barrage and fission
     * spit kinds are excluded. The target comes from target(owner) at spawn time.
     */
    private static void prepareTracking(Projectile projectile, Mob owner) {
        if (!BossProgression.isBoss(owner.m_6095_())
                || !WaterReleaseJutsus.isChakraProjectile(projectile)) return;
        if (projectile instanceof CanonJutsuProjectileEntity canon
                && (canon.isTenTailsBarrage() || canon.isFissionSpit())) return;
        LivingEntity target = target(owner);
        if (target == null) return;
        projectile.getPersistentData().m_128362_(TRACK_TARGET, target.m_20148_());
        projectile.getPersistentData().m_128362_(TRACK_OWNER, owner.m_20148_());
    }

    /**
     * Runs on the server only. An owner that is missing, not a boss or different from the stored
     * owner UUID removes both tags for good, while a target that cannot be found in the level only
     * skips this call.
     */
    public static void trackProjectile(Projectile projectile) {
        if (projectile.m_9236_().f_46443_) return;
        CompoundTag data = projectile.getPersistentData();
        if (!data.m_128403_(TRACK_TARGET)) return;
        if (!(projectile.m_19749_() instanceof Mob owner) || !BossProgression.isBoss(owner.m_6095_())
                || !data.m_128403_(TRACK_OWNER)
                || !data.m_128342_(TRACK_OWNER).equals(owner.m_20148_())) {
            data.m_128473_(TRACK_TARGET);
            data.m_128473_(TRACK_OWNER);
            return;
        }
        if (!(projectile.m_9236_() instanceof ServerLevel level)) return;
        if (!(level.m_8791_(data.m_128342_(TRACK_TARGET)) instanceof LivingEntity target)) return;
        Vec3 before = projectile.m_20184_();
        Vec3 after = trackVelocity(owner, target, projectile.m_20182_(), before,
                ProjectileVisualBounds.launchClearance(projectile));
        projectile.m_20256_(after);
        // Hurting projectiles also carry an acceleration; it is turned by the same before-to-after
        // change, and only when the old velocity is not near zero.
        if (projectile instanceof AbstractHurtingProjectile fire && before.m_82556_() > 1.0E-8) {
            Vec3 acceleration = JutsuAim.rotate(new Vec3(fire.f_36813_, fire.f_36814_, fire.f_36815_),
                    before, after);
            fire.f_36813_ = acceleration.f_82479_;
            fire.f_36814_ = acceleration.f_82480_;
            fire.f_36815_ = acceleration.f_82481_;
        }
    }

    /**
     * Re-checks that a queued cast may continue. A patient keeps the strict check until execution
     * and the relaxed one after it, bosses keep their committed target, and other mobs re-run
     * available() against their live target.
     */
    private static boolean castAvailable(Mob mob, Cast cast) {
        if (cast.ability.getConfiguration().getId().equals("yasaka_magatama")
                && !BossCombatTechniques.magatamaAvailable(mob)) return false;
        if (cast.patient != null) {
            return mob instanceof ShinobiEntity medic && ShinobiMedicalSupport.validPatient(medic,
                    cast.patient, cast.ability.getConfiguration().getId(), !cast.executed);
        }
        return BossProgression.isBoss(mob.m_6095_())
                ? canContinueCast(mob) && committedTargetValid(mob, cast.target)
                : available(mob);
    }

    /**
     * Any queued cast or pending boss, Hajime, fire-breathing, Kaguya or Uchiha action counts as
     * busy, so request refuses to start a second one.
     */
    static boolean busy(Mob mob) {
        return CASTS.containsKey(mob) || (mob instanceof HajimeEntity boss && GreenSoulEvocation.pending(boss))
                || FireBreathingCasting.pending(mob) || KaguyaTechniques.busy(mob)
                || BossCombatTechniques.busy(mob) || UchihaBossActions.busy(mob);
    }

    static boolean chargingBomb(Mob mob) {
        Cast cast = CASTS.get(mob);
        return cast != null && cast.ability.getConfiguration().getId().equals("tailed_beast_bomb");
    }

    /**
     * Returns the id only for a HANDS cast that has executed, has not been finished and is still
     * enabled; every other case returns null.
     */
    static String heldAbility(LivingEntity entity) {
        Cast cast = CASTS.get(entity);
        if (cast == null || !cast.executed || cast.finished || !cast.ability.isEnabled()) return null;
        String id = cast.ability.getConfiguration().getId();
        return HANDS.contains(id) ? id : null;
    }

    static void finishHeld(LivingEntity entity) {
        Cast cast = CASTS.get(entity);
        if (cast != null) cast.finished = true;
    }

    /**
     * Reads the JSON through the mob's server resource manager. A missing file caches an empty
     * object, so every id of that power stays unsupported until a reload. An IOException is
     * rethrown as IllegalStateException and nothing is cached.
     */
    private static JsonObject definition(Mob mob, String power) {
        return DEFINITIONS.computeIfAbsent(power, key -> {
            Optional<Resource> resource = mob.m_20194_().m_177941_().m_213713_(
                    new ResourceLocation("galdetra", "palladium/powers/" + key + ".json"));
            if (resource.isEmpty()) return new JsonObject();
            try (BufferedReader reader = resource.get().m_215508_()) {
                return JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("abilities");
            } catch (IOException exception) {
                throw new IllegalStateException("Cannot read existing power " + power, exception);
            }
        });
    }

    /**
     * The checks run in order and the first decisive one wins. Global bans come first, then boss
     * powers delegate, and only then must the id exist in the power's JSON.
     */
    static boolean supported(Mob mob, String power, String id) {
        if (mob instanceof TenTailsFirstFormEntity) return false;
        if (id.equals("chibaku_tensei")) return false;
        if (power.equals("kaguya")) return KaguyaTechniques.supports(id);
        if (power.equals("uchiha_mangekyo")) return UchihaBossActions.supports(mob, id);
        if (power.equals("boss_combat")) return BossCombatTechniques.supports(id);
        JsonObject definitions = definition(mob, power);
        if (!definitions.has(id)) return false;
        if (mob instanceof HajimeEntity && power.equals(GreenRinneganEvents.POWER.m_135815_())) {
            return HajimeEntity.EYE_MOVES.contains(id);
        }
        if (power.equals("chakra") && ShinobiExpansionJutsu.fromId(id) != null
                && ShinobiExpansionJutsu.fromId(id).battle) return true;
        if (power.equals("chakra") && ShinobiSpecialization.supportsSealing(mob, id)) return true;
        // A tailed beast may use its own jinchuriki power only for tailed_beast_bomb and its two
        // bijuu slots. Any other _jinchuriki power is refused on the next line.
        if (power.equals(beastPower(mob))) return id.equals("tailed_beast_bomb") || Arrays.stream(BijuuJutsu.values()).anyMatch(
                beast -> beast.power.equals(power) && (id.equals(beast.ability(1)) || id.equals(beast.ability(2))));
        if (power.endsWith("_jinchuriki")) return false;
        // Villain bosses may also use chakra moves listed in their profile when the id is a
        // HundredJutsu or an NPC elemental jutsu.
        if (mob instanceof VillainBossEntity villain && power.equals("chakra")
                && villain.profile().moves.stream().anyMatch(move -> move.power().equals(power) && move.ability().equals(id))
                && (Arrays.stream(HundredJutsu.values()).anyMatch(move -> move.id().equals(id))
                || ElementalJutsuEvents.supportsNpc(id))) return true;
        // Any ability of type palladium:projectile is accepted without further checks.
        if (definitions.getAsJsonObject(id).get("type").getAsString().equals("palladium:projectile")) return true;
        // The remaining ids are accepted per family. Summoning ids from ExpandedJutsu are excluded
        // except summoning_rashomon.
        return Arrays.stream(CanonExpansionJutsu.values()).anyMatch(j -> j.power.equals(power) && j.id().equals(id))
                || Arrays.stream(FiftyJutsu.values()).anyMatch(j -> j.power.equals(power) && j.id().equals(id)
                && !HandJutsuDash.handles(id) && !id.equals("kamui_lightning_cutter")) || (power.equals("rinnegan")
                && Set.of("almighty_push", "almighty_pull", "king_of_hell").contains(id)) || (power.equals("byakugan")
                && Set.of("eight_trigrams_rotation", "gentle_fist_body_blow", "sixty_four_palms").contains(id))
                || (power.equals("chakra") && (HANDS.contains(id)
                || YinReleaseJutsus.handles(id)
                || TaijutsuEvents.handles(id) || FireReleaseJutsus.handles(id)
                || WaterReleaseJutsus.handles(id) || WindReleaseJutsus.handles(id)
                || EarthReleaseJutsus.handles(id) || LightningReleaseJutsus.handles(id)
                || WoodReleaseJutsus.handles(id) || CoreNinjutsu.handles(id)
                || id.equals(ShinobiExpansionJutsu.SILENT_KILLING.id())
                || id.equals("c1_clay_birds") || id.equals("paper_shuriken")
                || id.equals("sand_coffin") || id.equals("ice_mirrors")
                || id.equals("ground_pound")
                || Arrays.stream(ExpandedJutsu.values()).anyMatch(j -> j.id().equals(id)
                && (!id.startsWith("summoning_") || id.equals("summoning_rashomon")))));
    }

    /**
     * visiting holds power/id keys, so cyclic unlocking conditions end because a repeated pair
     * returns null. Abilities of every non-chakra power first grant chakra_control from chakra.
     */
    private static AbilityInstance grant(Mob mob, String power, String id, Set<String> visiting) {
        if (!visiting.add(power + "/" + id)) return null;
        if (!power.equals("chakra")) grant(mob, "chakra", "chakra_control", visiting);
        IPowerHolder holder = characterPower(mob, power);
        if (holder == null) return null;
        AbilityInstance ability = holder.getAbilities().get(id);
        if (ability == null) return null;
        JsonObject entry = definition(mob, power).getAsJsonObject(id);
        if (entry != null && entry.has("conditions")) {
            JsonObject conditions = entry.getAsJsonObject("conditions");
            // Abilities named in the "unlocking" conditions are granted recursively in the same
            // power before this one is returned.
            if (conditions.has("unlocking")) unlockDependencies(mob, power, conditions.get("unlocking"), visiting);
        }
        if (ability.getPropertyManager().isRegistered(BuyableCondition.BOUGHT))
            ability.setUniqueProperty(BuyableCondition.BOUGHT, true);
        // This flag turns on the shared jutsu effect ticks in the tick handler for this mob.
        mob.getPersistentData().m_128379_("galdetra:npc_shared_jutsu", true);
        return ability;
    }

    /**
     * Returns null without a power handler or a configured power. Otherwise it creates an
     * always-active holder when the mob lacks one and stores a per-power initialized flag in
     * persistent data.
     */
    private static IPowerHolder characterPower(Mob mob, String power) {
        ResourceLocation key = new ResourceLocation("galdetra", power);
        PowerHandler manager = PowerManager.getPowerHandler(mob).orElse(null);
        Power configured = PowerManager.getInstance(mob.m_9236_()).getPower(key);
        if (manager == null || configured == null) return null;
        IPowerHolder holder = manager.getPowerHolders().get(key);
        if (holder == null) {
            holder = new DefaultPowerHolder(mob, configured, IPowerValidator.ALWAYS_ACTIVE);
            manager.setPowerHolder(configured, holder);
            String initialized = "galdetra:npc_power_initialized_" + power;
            // An already initialized NPC keeps its stored energy; a fresh one starts full.
            for (EnergyBar energy : holder.getEnergyBars().values()) {
                int restored = energy.get();
                energy.tick(mob);
                energy.set(mob.getPersistentData().m_128471_(initialized) ? restored : energy.getMax());
            }
            mob.getPersistentData().m_128379_(initialized, true);
        }
        return holder;
    }

    /**
     * Walks arrays and nested "conditions" objects, granting every "ability" it finds whose value
     * is a primitive. Values that are neither objects nor arrays are ignored.
     */
    private static void unlockDependencies(Mob mob, String power, JsonElement condition, Set<String> visiting) {
        if (condition.isJsonArray()) {
            for (JsonElement child : condition.getAsJsonArray()) unlockDependencies(mob, power, child, visiting);
            return;
        }
        if (!condition.isJsonObject()) return;
        JsonObject object = condition.getAsJsonObject();
        if (object.has("ability") && object.get("ability").isJsonPrimitive())
            grant(mob, power, object.get("ability").getAsString(), visiting);
        if (object.has("conditions")) unlockDependencies(mob, power, object.get("conditions"), visiting);
    }

    static String beastPower(LivingEntity mob) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        // Entity types that are unregistered or outside the galdetra namespace return "" at once.
        if (id == null || !id.m_135827_().equals("galdetra")) return "";
        String tails = switch (id.m_135815_()) {
            case "shukaku" -> "one";
            case "matatabi" -> "two";
            case "isobu" -> "three";
            case "son_goku" -> "four";
            case "kokuo" -> "five";
            case "saiken" -> "six";
            case "chomei" -> "seven";
            case "gyuki" -> "eight";
            case "kurama" -> "nine";
            default -> "";
        };
        // Example: the galdetra type kurama gives "nine_tails_jinchuriki". Every other type
        // gives "".
        return tails.isEmpty() ? "" : tails + "_tails_jinchuriki";
    }

    /**
     * Per tick it drops the cast if it is no longer available, was finished, or has outlived
     * windup + 100 ticks. For example, a 10-tick windup started at 1000 is cancelled at 1111.
     */
    static void tickCombat(Mob mob) {
        Cast cast = CASTS.get(mob);
        if (cast == null) return;
        if (!castAvailable(mob, cast) || cast.finished
                || mob.m_9236_().m_46467_() - cast.started > cast.windup + 100) {
            cancel(mob);
            return;
        }
        LivingEntity target = cast.patient != null ? cast.patient
                : BossProgression.isBoss(mob.m_6095_()) ? cast.target : mob.m_5448_();
        // A medic stops walking while treating, and a self-treating medic skips aiming because the
        // target is itself.
        if (cast.patient != null) mob.m_21573_().m_26573_();
        if (target != mob) aimAt(mob, target);
        String id = cast.ability.getConfiguration().getId();
        // The key is pressed once the windup has passed, and this tick then returns, so the effect
        // starts on a later tick.
        if (!cast.pressed) {
            if (mob.m_9236_().m_46467_() - cast.started < cast.windup) return;
            cast.pressed = true;
            cast.ability.keyPressed(mob, true);
            return;
        }
        // Once it has executed, a patient's mystical palm sends key-up once and then only waits
        // for channelUntil.
        if (cast.executed && cast.patient != null && id.equals("mystical_palm")) {
            if (!cast.released) {
                cast.ability.keyPressed(mob, false);
                cast.released = true;
            }
            if (mob.m_9236_().m_46467_() >= cast.channelUntil) cancel(mob);
            return;
        }
        // Taijutsu stays queued for as long as TaijutsuEvents reports the technique active.
        if (cast.executed && TaijutsuEvents.handles(id)) {
            if (!TaijutsuEvents.active(mob)) cancel(mob);
            return;
        }
        // A disabled ability just waits before execution, but once executed it ends the cast.
        if (!cast.ability.isEnabled()) {
            if (cast.executed) cancel(mob);
            return;
        }
        // Hand jutsu count as executed from the first tick and are charged and dashed every tick
        // until the ability's key is no longer held.
        if (HANDS.contains(id)) {
            cast.executed = true;
            RasenganCharge.tickEntity(mob);
            HandJutsuDash.tickEntity(mob);
            if (!cast.ability.keyPressed) cancel(mob);
            return;
        }
        // The age is counted from the end of the windup. Rotation ends after 30 ticks and
        // tailed_beast_bomb after 62.
        long age = mob.m_9236_().m_46467_() - cast.started - cast.windup;
        if (id.equals("eight_trigrams_rotation")) {
            ByakuganEvents.performRotation(mob);
            cast.executed = true;
            if (age >= 30L) cancel(mob);
            return;
        }
        if (id.equals("tailed_beast_bomb")) {
            cast.executed = true;
            if (age >= 62L) cancel(mob);
            return;
        }
        String power = cast.ability.getHolder().getPower().getId().m_135815_();
        for (BijuuJutsu beast : BijuuJutsu.values()) {
            if (!beast.power.equals(power)) continue;
            for (int slot = 1; slot <= 2; slot++) {
                if (!beast.ability(slot).equals(id)) continue;
                // Non-stream slots cast on the first visit and cancel on the second. Stream slots
                // cast on every visit and cancel once the age reaches 30.
                if (!cast.executed || beast.isStream(slot)) BijuuJutsuEvents.cast(mob, beast, slot);
                if (cast.executed && (!beast.isStream(slot) || age >= 30L)) cancel(mob);
                cast.executed = true;
                return;
            }
        }
        // Generic jutsu fire exactly once: the first visit dispatches below and the next visit
        // cancels.
        if (cast.executed) {
            cancel(mob);
            return;
        }
        cast.executed = true;
        if (cast.patient != null && id.equals("mystical_palm"))
            cast.channelUntil = mob.m_9236_().m_46467_() + 80L;
        // The first matching family wins, so the order of these branches decides which handler
        // runs for ids claimed by several families.
        if (mob instanceof HajimeEntity hajime && power.equals(GreenRinneganEvents.POWER.m_135815_())) {
            GreenRinneganEvents.castNpc(hajime, cast.ability);
        } else if (power.equals("chakra") && ShinobiExpansionJutsu.fromId(id) != null && (ShinobiExpansionJutsu.fromId(id).battle
                || id.equals(ShinobiExpansionJutsu.SILENT_KILLING.id()))) {
            ShinobiExpansionEvents.cast(mob, ShinobiExpansionJutsu.fromId(id));
        } else if (YinReleaseJutsus.handles(id)) {
            YinReleaseJutsus.cast(mob, id);
        } else if (FireReleaseJutsus.handles(id)) {
            // The Move constant is the id in upper case, so an id such as x_y maps to X_Y. valueOf
            // throws IllegalArgumentException when no constant matches.
            FireReleaseJutsus.cast(mob, FireReleaseJutsus.Move.valueOf(id.toUpperCase(Locale.ROOT)));
        } else if (WaterReleaseJutsus.handles(id)) {
            WaterReleaseJutsus.cast(mob, WaterReleaseJutsus.Move.valueOf(id.toUpperCase(Locale.ROOT)));
        } else if (WindReleaseJutsus.handles(id)) {
            WindReleaseJutsus.cast(mob, WindReleaseJutsus.Move.valueOf(id.toUpperCase(Locale.ROOT)));
        } else if (EarthReleaseJutsus.handles(id)) {
            EarthReleaseJutsus.cast(mob, EarthReleaseJutsus.Move.valueOf(id.toUpperCase(Locale.ROOT)));
        } else if (LightningReleaseJutsus.handles(id)) {
            LightningReleaseJutsus.cast(mob, LightningReleaseJutsus.Move.valueOf(id.toUpperCase(Locale.ROOT)));
        } else if (WoodReleaseJutsus.handles(id)) {
            WoodReleaseJutsus.cast(mob, id);
        } else if (CoreNinjutsu.handles(id)) {
            CoreNinjutsu.cast(mob, CoreNinjutsu.Move.valueOf(id.toUpperCase(Locale.ROOT)));
        } else if (id.equals("gentle_fist_body_blow")) {
            ByakuganEvents.performBodyBlow(mob);
        } else if (ElementalJutsuEvents.supportsNpc(id)) {
            ElementalJutsuEvents.castNpc(mob, id);
        } else if (ShinobiSpecialization.supportsSealing(mob, id)) {
            for (HundredJutsu j : HundredJutsu.values()) if (j.id().equals(id)) {
                HundredJutsuEvents.cast(mob, j);
                break;
            }
            // Sealing jutsu end the cast on the same tick they fire.
            cancel(mob);
        } else if (mob instanceof VillainBossEntity) {
            boolean hundred = false;
            for (HundredJutsu j : HundredJutsu.values()) if (j.power.equals(power) && j.id().equals(id)) {
                HundredJutsuEvents.cast(mob, j);
                hundred = true;
                break;
            }
            if (!hundred) {
                for (CanonExpansionJutsu j : CanonExpansionJutsu.values()) if (j.power.equals(power) && j.id().equals(id))
                    CanonExpansionEvents.cast(mob, j);
                for (FiftyJutsu j : FiftyJutsu.values()) if (j.power.equals(power) && j.id().equals(id))
                    FiftyJutsuEvents.cast(mob, j);
            }
        } else {
            // Both loops run, so an id that matches in both families is cast twice.
            for (CanonExpansionJutsu j : CanonExpansionJutsu.values()) if (j.power.equals(power) && j.id().equals(id))
                CanonExpansionEvents.cast(mob, j);
            for (FiftyJutsu j : FiftyJutsu.values()) if (j.power.equals(power) && j.id().equals(id))
                FiftyJutsuEvents.cast(mob, j);
        }
    }

    /**
     * The entry is removed before anything else, so calling cancel again does nothing. It releases
     * the key, ends any dash or charge, resets the rotation visual and broadcasts code 101.
     */
    static void cancel(Mob mob) {
        Cast cast = CASTS.remove(mob);
        if (cast == null) return;
        cast.ability.keyPressed(mob, false);
        HandJutsuDash.finish(mob);
        RasenganCharge.clear(mob);
        if (cast.ability.getConfiguration().getId().equals("eight_trigrams_rotation")) JutsuVisuals.kaiten(mob, 0.0);
        TaijutsuNetwork.broadcast(mob, 101);
    }

    /**
     * Cancels this mob's state across every jutsu system, including its queued cast, and drops its
     * playback entries.
     */
    static void clear(Mob mob) {
        KaguyaTechniques.cancel(mob);
        UchihaBossActions.clear(mob);
        cancel(mob);
        BossCombatTechniques.clear(mob);
        TaijutsuEvents.clear(mob);
        AdvancedJutsuEvents.clear(mob);
        ExpandedJutsuEvents.clear(mob);
        CanonJutsuEvents.clear(mob);
        CanonExpansionEvents.clear(mob);
        FiftyJutsuEvents.clear(mob);
        HundredJutsuEvents.clear(mob);
        YinYangReleaseJutsus.clear(mob);
        BijuuJutsuEvents.clear(mob);
        FireBreathingCasting.clear(mob);
        FireReleaseJutsus.clear(mob);
        WaterReleaseJutsus.clear(mob);
        WindReleaseJutsus.clear(mob);
        EarthReleaseJutsus.clear(mob);
        LightningReleaseJutsus.clear(mob);
        WoodReleaseJutsus.clear(mob);
        CoreNinjutsu.clear(mob);
        ShinobiExpansionEvents.clear(mob);
        ChakraEvents.clearGroundPound(mob.getPersistentData());
        ACTIVE.remove(mob);
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Runs for mobs on the server only. Stored SupplementalJutsu data is removed as well, and
        // the chakra holder is ensured afterwards.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob mob)) return;
        PowerManager.getPowerHandler(mob).ifPresent(handler -> {
            // Only galdetra holders whose path ends in "_chakra" are dropped; "chakra" itself
            // does not match and survives.
            List<Power> old = handler.getPowerHolders().entrySet().stream()
                    .filter(entry -> entry.getKey().m_135827_().equals("galdetra")
                            && entry.getKey().m_135815_().endsWith("_chakra"))
                    .map(entry -> entry.getValue().getPower()).toList();
            old.forEach(handler::removePowerHolder);
        });
        mob.getPersistentData().m_128473_("SupplementalJutsu");
        ensureCharacterChakra(mob);
    }

    /**
     * This is called on every tick, so every branch checks first. Galdetra entity types lacking a
     * chakra bar get the chakra holder, and the three Otsutsuki boss types prepare their own
     * chakra.
     */
    static void ensureCharacterChakra(Mob mob) {
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        if (!mob.m_9236_().f_46443_ && type != null && type.m_135827_().equals("galdetra")
                && NormalChakra.get(mob) == null) characterPower(mob, "chakra");
        if (!mob.m_9236_().f_46443_ && mob instanceof OtsutsukiBossEntity boss) boss.prepareChakra();
        if (!mob.m_9236_().f_46443_ && mob instanceof MomoshikiEntity momoshiki) momoshiki.prepareChakra();
        if (!mob.m_9236_().f_46443_ && mob instanceof UrashikiEntity urashiki) urashiki.prepareChakra();
        if (mob.m_9236_().f_46443_ || !KokuganTechniques.isIsshiki(mob)) return;
        EnergyBar chakra = NormalChakra.get(mob);
        if (chakra == null) return;
        // For Isshiki the maximum is forced to 10000 on every call, while the flag ensures the bar
        // is filled to 10000 only once.
        chakra.setMax(10_000);
        chakra.setOverriddenMaxValue(10_000);
        if (!mob.getPersistentData().m_128471_("galdetra:isshiki_chakra")) {
            chakra.set(10_000);
            mob.getPersistentData().m_128379_("galdetra:isshiki_chakra", true);
        }
    }

    @SubscribeEvent
    public static void reload(AddReloadListenerEvent event) {
        // Emptying the cache on every data reload makes definition() read the JSON again the next
        // time it is used.
        event.addListener((ResourceManagerReloadListener) manager -> DEFINITIONS.clear());
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof Mob mob && !mob.m_9236_().f_46443_) clear(mob);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppingEvent event) {
        // The keys are copied first because clear() calls cancel, which removes entries from CASTS
        // during the loop.
        for (Mob mob : List.copyOf(CASTS.keySet())) clear(mob);
        BossCombatTechniques.clearAll();
        UchihaBossActions.clearAll();
        ACTIVE.clear();
        DEFINITIONS.clear();
    }

    /**
     * Decides whether a technique code goes into the hand-sign slot of ACTIVE. The codes that
     * request, cancel and windup broadcast are all included.
     */
    public static boolean signs(int technique) {
        return technique == 114 || technique == 100 || technique == 102
                || technique == 103 || technique == 101 || technique == 105
                || technique == 111;
    }

    /**
     * Non-mob entities are ignored. started is set to now minus age, so a playback reported 5
     * ticks in at time 200 is stored as starting at 195, replacing the earlier entry in the same
     * slot.
     */
    static void remember(LivingEntity entity, int technique, int age) {
        if (!(entity instanceof Mob)) return;
        ACTIVE.computeIfAbsent(entity, ignored -> new HashMap<>())
                .put(signs(technique), new Playback(technique,
                        entity.m_9236_().m_46467_() - age));
    }

    public static void windup(LivingEntity entity, int ticks) {
        // Sends code 102 with the remaining FAST windup, clamped at 0 once ticks exceeds the
        // duration.
        if (!entity.m_9236_().f_46443_) TaijutsuNetwork.broadcast(
                entity, 102, Math.max(0, HandSignCasting.Mode.FAST.duration - ticks));
    }

    public static void keyPressed(LivingEntity entity, AbilityInstance ability, boolean pressed) {
        if (pressed && ShinobiFieldArts.restrained(entity)) return;
        // Only presses outside a queued cast start an animation, and only for listed galdetra
        // powers and ids.
        if (CASTS.containsKey(entity)) return;
        // Only server-side mobs pressing an unlocked, off-cooldown ability that is not already
        // held or enabled reach the animation choice.
        if (!(entity instanceof Mob) || entity.m_9236_().f_46443_ || !pressed
                || ability.keyPressed || !ability.isUnlocked() || ability.isOnCooldown()
                || ability.isEnabled()) return;
        String id = ability.getConfiguration().getId();
        String power = ability.getHolder().getPower().getId().m_135815_();
        if (!ability.getHolder().getPower().getId().m_135827_().equals("galdetra")
                || power.contains("sharingan") || power.contains("rinnegan")
                || power.contains("byakugan")
                || id.contains("rasengan") || id.contains("rasenshuriken") || id.equals("halo_hurricane_arrow")
                || id.contains("susanoo") || id.contains("amaterasu")
                || id.contains("kamui") || id.equals("charge_chakra")) return;
        // A taijutsu technique plays its own animation code. Any other id plays 105 for chidori
        // and 103 otherwise.
        for (TaijutsuEvents.Technique technique : TaijutsuEvents.Technique.values())
            if (technique.id().equals(id)) {
                TaijutsuNetwork.broadcast(entity, technique.animation);
                return;
            }
        TaijutsuNetwork.broadcast(entity, id.contains("chidori") ? 105 : 103);
    }

    /**
     * Visual bounds are prepared every time. Only chakra projectiles with a target get their
     * velocity (and a hurting projectile's acceleration) turned by launchVelocity, which changes
     * nothing for non-boss owners.
     */
    private static void prepareRangedLaunch(Projectile projectile, Mob owner) {
        ProjectileVisualBounds.prepareLaunch(projectile);
        LivingEntity target = target(owner);
        if (target == null || !WaterReleaseJutsus.isChakraProjectile(projectile)) return;
        Vec3 before = projectile.m_20184_();
        Vec3 after = launchVelocity(owner, target, projectile.m_20182_(), before,
                ProjectileVisualBounds.launchClearance(projectile));
        projectile.m_20256_(after);
        if (projectile instanceof AbstractHurtingProjectile fire) {
            Vec3 acceleration = JutsuAim.rotate(new Vec3(fire.f_36813_, fire.f_36814_, fire.f_36815_),
                    before, after);
            fire.f_36813_ = acceleration.f_82479_;
            fire.f_36814_ = acceleration.f_82480_;
            fire.f_36815_ = acceleration.f_82481_;
        }
        // Special Momoshiki kinds prepare their bounds a second time, after the velocity change.
        if (projectile instanceof CanonJutsuProjectileEntity canon
                && MomoshikiTechniques.special(canon.getKind())) {
            ProjectileVisualBounds.prepareLaunch(projectile);
        }
    }

    @SubscribeEvent
    public static void projectile(EntityJoinLevelEvent event) {
        // Handles projectiles that are freshly spawned on the server, not ones loaded from disk.
        // The early returns below each skip part of the tracking and aim handling.
        if (event.getLevel().m_5776_() || event.loadedFromDisk()
                || !(event.getEntity() instanceof Projectile projectile)) return;
        if (!(projectile.m_19749_() instanceof Mob caster)) {
            ProjectileVisualBounds.prepareLaunch(projectile);
            return;
        }
        if (projectile.getPersistentData().m_128471_(FIXED_TRAJECTORY)) {
            ProjectileVisualBounds.prepareLaunch(projectile);
            return;
        }
        if (projectile instanceof CanonJutsuProjectileEntity falling
                && (falling.getKind() == 26 || falling.getKind() == 27)) {
            ProjectileVisualBounds.prepareLaunch(projectile);
            return;
        }
        if (KokuganTechniques.isIsshiki(caster) && projectile.getPersistentData()
                .m_128471_("galdetra:daikokuten_retrieved")) {
            prepareTracking(projectile, caster);
            prepareRangedLaunch(projectile, caster);
            return;
        }
        prepareTracking(projectile, caster);
        if (caster instanceof UrashikiEntity && projectile.getPersistentData()
                .m_128441_("galdetra:urashiki_attack")) {
            prepareRangedLaunch(projectile, caster);
            return;
        }
        // Returned projectiles stop here, although prepareTracking has already run on them.
        if (MomoshikiRedRinnegan.returned(projectile)) return;
        if (projectile instanceof CanonJutsuProjectileEntity hound && hound.getKind() == 15) {
            ProjectileVisualBounds.prepareLaunch(projectile);
            return;
        }
        boolean fire = projectile instanceof AnimeFireballEntity
                || projectile instanceof CanonJutsuProjectileEntity canon
                && (canon.getKind() == CanonJutsuProjectileEntity.FIRE_ARROW || canon.getKind() == CanonJutsuProjectileEntity.SEARING_MIGRAINE);
        if (fire) {
            // While fire breathing is already releasing, the projectile launches now. Otherwise
            // its spawn is cancelled and handed to FireBreathingCasting.
            if (FireBreathingCasting.releasing(caster)) {
                prepareRangedLaunch(projectile, caster);
                return;
            }
            event.setCanceled(true);
            // The spawn offset and the caster's aim are captured now. When the callback runs,
            // position, velocity and acceleration are turned from the old aim to the live aim
            // before the projectile is added to the level.
            Vec3 offset = projectile.m_20182_().m_82546_(caster.m_146892_());
            Vec3 oldAim = caster.m_20154_();
            FireBreathingCasting.start(caster, () -> {
                Vec3 liveAim = caster.m_20154_();
                projectile.m_146884_(caster.m_146892_().m_82549_(
                        JutsuAim.rotate(offset, oldAim, liveAim)));
                projectile.m_20256_(JutsuAim.rotate(projectile.m_20184_(), oldAim, liveAim));
                if (projectile instanceof AbstractHurtingProjectile flame) {
                    Vec3 acceleration = JutsuAim.rotate(
                            new Vec3(flame.f_36813_, flame.f_36814_, flame.f_36815_),
                            oldAim, liveAim);
                    flame.f_36813_ = acceleration.f_82479_;
                    flame.f_36814_ = acceleration.f_82480_;
                    flame.f_36815_ = acceleration.f_82481_;
                }
                caster.m_9236_().m_7967_(projectile);
            }, true);
            return;
        }
        prepareRangedLaunch(projectile, caster);
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(projectile.m_6095_());
        // A galdetra projectile plays code 103 unless a hand-sign playback began within the last
        // 25 ticks.
        Map<Boolean, Playback> state = ACTIVE.get(caster);
        Playback sign = state == null ? null : state.get(true);
        if (id != null && id.m_135827_().equals("galdetra")
                && (sign == null || caster.m_9236_().m_46467_() - sign.started > 25)) {
            TaijutsuNetwork.broadcast(caster, 103);
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_ || !(entity instanceof Mob mob)) return;
        ensureCharacterChakra(mob);
        BossCombatTechniques.tick(mob);
        UchihaBossActions.tick(mob);
        Cast pending = CASTS.get(mob);
        if (pending != null && !castAvailable(mob, pending)) {
            clear(mob);
            return;
        }
        if (mob instanceof ShinobiEntity medic) ShinobiMedicalSupport.tick(medic);
        NpcSupplementalJutsus.tickCombat(mob);
        tickCombat(mob);
        // Shared jutsu effects tick only for mobs that have been granted a jutsu. A dead, removed,
        // AI-less, paused or sitting mob is cleared instead.
        if (mob.getPersistentData().m_128471_("galdetra:npc_shared_jutsu")) {
            if (!mob.m_6084_() || mob.m_213877_() || mob.m_21525_()
                    || VillageInvasionEvents.isPaused(mob)
                    || mob instanceof TamableAnimal tame && tame.m_21827_()) {
                clear(mob);
                return;
            }
            TaijutsuEvents.tickEntity(mob);
            AdvancedJutsuEvents.tickEntity(mob);
            ExpandedJutsuEvents.tickEntity(mob);
            CanonJutsuEvents.tickEntity(mob);
            RinneganEvents.tickEntity(mob);
            BijuuJutsuEvents.tickEffects(mob);
            CanonExpansionEvents.tickEffects(mob);
            FiftyJutsuEvents.tickEffects(mob);
            if (mob instanceof VillainBossEntity || mob instanceof ShinobiEntity) {
                HundredJutsuEvents.tickEffects(mob);
            }
            IPowerHolder holder = FiftyJutsuEvents.holder(mob, "chakra");
            AbilityInstance groundPound = holder == null ? null
                    : holder.getAbilities().get("ground_pound");
            ChakraEvents.handleGroundPound(mob, groundPound != null && groundPound.isEnabled());
        }
        Map<Boolean, Playback> state = ACTIVE.get(entity);
        Playback sign = state == null ? null : state.get(true);
        Cast casting = CASTS.get(mob);
        // Sends 101 to end a remembered hand-sign playback. It is skipped when the playback
        // already holds 101, during a patient cast, or while a boss is busy.
        if (sign == null || sign.technique == 101 || (casting != null && casting.patient != null)
                || (BossProgression.isBoss(mob.m_6095_()) && busy(mob))) return;
        // The playback is left running while the mob is alive and still sees a live attack target.
        if (entity.m_6084_() && mob.m_5448_() != null && mob.m_5448_().m_6084_()
                && mob.m_142582_(mob.m_5448_())) return;
        TaijutsuNetwork.broadcast(entity, 101);
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // A player who starts tracking an entity receives each playback under 100 ticks old
        // together with its age. For example, one started at 950 is sent at time 1000 with age 50,
        // and negative ages are skipped.
        if (!(event.getEntity() instanceof ServerPlayer observer)
                || !(event.getTarget() instanceof LivingEntity entity)) return;
        Map<Boolean, Playback> state = ACTIVE.get(entity);
        if (state == null) return;
        for (Playback playback : state.values()) {
            int age = (int) (entity.m_9236_().m_46467_() - playback.started);
            if (age >= 0 && age < 100) TaijutsuNetwork.send(observer, entity, playback.technique, age);
        }
    }
}
