/*
 * Runs the third-form attacks of a TenTailsFirstFormEntity: tendril grabs, leech fields and a
 * chakra overload wave, plus transformation effects and a stagger cooldown. begin picks targets or
 * checks readiness and reports whether an action may start. tickAttack takes that action's elapsed
 * tick count and returns true once its end condition holds. tickEffects separately counts down the
 * stagger cooldown, ticks the fields and grows any live overload wave. Grab targets, the wave
 * radius and the set of already-hit UUIDs are shared between these calls, clear resets them, and
 * only the stagger cooldown is saved and loaded.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class TenTailsPhaseThreeCombat {
    /**
     * Every particle call in this class uses this dust, whether it is passed to ring or fixed
     * inside particles.
     */
    private static final DustParticleOptions RED = new DustParticleOptions(
            new Vector3f(0.65F, 0.015F, 0.045F), 1.6F);
    private final TenTailsFirstFormEntity boss;
    private final TenTailsLeechFields fields;
    /**
     * Set by begin for TENDRIL_GRAB and read at the launch tick. The list is replaced rather than
     * modified.
     */
    private List<ServerPlayer> grabTargets = List.of();
    /**
     * Makes each entity take at most one hit per wave, even though the query box catches it again
     * on later ticks.
     */
    private final Set<UUID> overloadHit = new HashSet<>();
    private int staggerCooldown;
    /**
     * A negative value means no wave is running. Setting it to 0 starts one, and tickOverloadWave
     * sets it back to -1 at full size.
     */
    private double overloadRadius = -1.0;

    TenTailsPhaseThreeCombat(TenTailsFirstFormEntity boss) {
        this.boss = boss;
        fields = new TenTailsLeechFields(boss);
    }

    TenTailsLeechFields fields() { return fields; }

    /**
     * Returns an empty list outside a ServerLevel. The query result is copied into an ArrayList so
     * it can be sorted in place. The final filter compares m_165925_ of the offset to range
     * squared, such as 28 * 28 = 784.
     */
    List<ServerPlayer> targets(double range) {
        if (!(boss.m_9236_() instanceof ServerLevel level)) return List.of();
        var players = new ArrayList<>(level.m_6443_(ServerPlayer.class,
                boss.m_20191_().m_82377_(range, 12.0, range),
                p -> p.m_6084_() && !p.m_5833_() && !p.m_7500_()
                        && boss.m_6779_(p) && p.m_20182_().m_82546_(boss.m_20182_()).m_165925_() <= range * range));
        // Players equal to m_5448_() get key 0 and sort first, and the rest follow by ascending
        // m_20280_ to the boss.
        players.sort(Comparator.comparingInt((ServerPlayer p) -> p == boss.m_5448_() ? 0 : 1)
                .thenComparingDouble(boss::m_20280_));
        return players;
    }

    /**
     * Uses the same range and TenTailsGrabs.canGrab filter as begin, but skips begin's form,
     * transformation and existing-grab checks.
     */
    boolean canGrab() {
        return targets(TenTailsPhaseThreeBalance.GRAB_RANGE).stream().anyMatch(player -> TenTailsGrabs.canGrab(boss, player));
    }

    /**
     * False when two fields are already active or no player is within FIELD_RANGE.
     */
    boolean canField() {
        return fields.activeCount() < TenTailsPhaseThreeBalance.FIELD_MAX_ACTIVE && !targets(TenTailsPhaseThreeBalance.FIELD_RANGE).isEmpty();
    }

    /**
     * Refuses every action unless the boss is in third form, not transforming and holding no
     * grabs. Actions without setup here yield true.
     */
    boolean begin(TenTailsCombat.Action action) {
        if (!boss.isThirdForm() || boss.isTransforming() || TenTailsGrabs.hasGrabs(boss)) return false;
        return switch (action) {
            case TENDRIL_GRAB -> {
                // Keeps the priority order from targets and takes the first GRAB_MAX_TARGETS, so
                // three eligible players give the first two.
                grabTargets = targets(TenTailsPhaseThreeBalance.GRAB_RANGE).stream()
                        .filter(p -> TenTailsGrabs.canGrab(boss, p))
                        .limit(TenTailsPhaseThreeBalance.GRAB_MAX_TARGETS).toList();
                yield !grabTargets.isEmpty();
            }
            case LEECH_FIELD -> fields.plan(targets(TenTailsPhaseThreeBalance.FIELD_RANGE));
            // Overload starts only with full absorption, and tickAttack checks this again at the
            // release tick.
            case CHAKRA_OVERLOAD -> boss.isAbsorptionFull();
            default -> true;
        };
    }

    void tickEffects() {
        if (staggerCooldown > 0) staggerCooldown--;
        fields.tick();
        if (overloadRadius >= 0) tickOverloadWave();
    }

    /**
     * Each case returns true when its action may end, and the default case ends at once.
     */
    boolean tickAttack(TenTailsCombat.Action action, int elapsed) {
        switch (action) {
            case TENDRIL_GRAB -> {
                // During windup, every fourth tick (0, 4, … 20) sends charge particles at both
                // tendril positions.
                if (elapsed < TenTailsPhaseThreeBalance.GRAB_WINDUP && elapsed % 4 == 0)
                    for (int side = 0; side < 2; side++) particles(boss.getTendrilChargePosition(side), 5, 0.8);
                if (elapsed == TenTailsPhaseThreeBalance.GRAB_WINDUP) TenTailsGrabs.launch(boss, grabTargets);
                // Past elapsed 166 the grabs are force-cleared, so the end check below passes even
                // if the grabs would otherwise persist.
                if (elapsed > 166) TenTailsGrabs.clear(boss);
                return elapsed > TenTailsPhaseThreeBalance.GRAB_WINDUP && !TenTailsGrabs.hasGrabs(boss);
            }
            case LEECH_FIELD -> {
                // Warnings go out on ticks 0, 4, … 28, and activation comes at exactly 30. The
                // action ends at 40 while the fields keep running through tickEffects.
                if (elapsed < TenTailsPhaseThreeBalance.FIELD_WINDUP && elapsed % 4 == 0) fields.warn();
                if (elapsed == TenTailsPhaseThreeBalance.FIELD_WINDUP) fields.activate();
                return elapsed >= 40;
            }
            case CHAKRA_OVERLOAD -> {
                if (elapsed < TenTailsPhaseThreeBalance.OVERLOAD_CHARGE) {
                    if (elapsed % 4 == 0) {
                        particles(boss.modelPoint(0, 5, 0), 24, 8.0);
                        particles(boss.getMouthPosition(), 10, 2.0);
                        ring(boss.m_20182_(), TenTailsPhaseThreeBalance.OVERLOAD_RADIUS, RED);
                    }
                } else if (elapsed == TenTailsPhaseThreeBalance.OVERLOAD_CHARGE && boss.isAbsorptionFull()) {
                    // Emptying the hit set before resetting the radius lets the new wave strike
                    // every entity again.
                    overloadHit.clear();
                    overloadRadius = 0.0;
                    boss.consumeAbsorption();
                    boss.combat().setCooldown(TenTailsCombat.Action.CHAKRA_OVERLOAD, TenTailsPhaseThreeBalance.OVERLOAD_INTERVAL);
                    sound(SoundEvents.f_11913_, 5.0F, 0.4F);
                    particles(boss.modelPoint(0, 2, 0), 48, 7.0);
                }
                // Ends at 78 or later, and only after any running wave has reset to -1.
                return elapsed >= 78 && overloadRadius < 0;
            }
            default -> { return true; }
        }
    }

    /**
     * On even ticks the ring radius is (elapsed % 30 + 2) * 1.2. It starts at 2.4, reaches 36.0 at
     * tick 28 (where Math.min caps it), and wraps to 2.4 at tick 30.
     */
    void transformation(int elapsed) {
        if (elapsed % 5 == 0) {
            particles(boss.modelPoint(0, 5, 0), 30, 10.0);
            particles(boss.getMouthPosition(), 10, 2.0);
        }
        if (elapsed % 2 == 0)
            ring(boss.m_20182_(), Math.min(36.0, (elapsed % TenTailsPhaseThreeBalance.FORM_SWITCH_TICK + 2) * 1.2), RED);
        if (elapsed == 1 || elapsed == TenTailsPhaseThreeBalance.FORM_SWITCH_TICK
                || elapsed == TenTailsPhaseThreeBalance.TRANSFORMATION_TICKS)
            sound(SoundEvents.f_11894_, 5.0F, 0.35F);
    }

    /**
     * Fails during the cooldown, incapacitation or transformation. On success it arms a 160-tick
     * cooldown that tickEffects counts down.
     */
    boolean beginStagger() {
        if (staggerCooldown > 0 || boss.isIncapacitated() || boss.isTransforming()) return false;
        staggerCooldown = TenTailsPhaseThreeBalance.STAGGER_IMMUNITY;
        return true;
    }

    /**
     * Also used by load, so loading always drops any live grabs, fields and wave.
     */
    void clear() {
        grabTargets = List.of();
        fields.clear();
        TenTailsGrabs.clear(boss);
        overloadRadius = -1.0;
        overloadHit.clear();
    }

    CompoundTag save() { var data = new CompoundTag(); data.m_128405_("StaggerCooldown", staggerCooldown); return data; }

    /**
     * Clamps the stored cooldown into 0..STAGGER_IMMUNITY, so 500 becomes 160 and -5 becomes 0.
     */
    void load(CompoundTag data) {
        clear();
        staggerCooldown = Math.max(0, Math.min(TenTailsPhaseThreeBalance.STAGGER_IMMUNITY, data.m_128451_("StaggerCooldown")));
    }

    /**
     * Each tick covers a shell between the previous and the new radius. A target is hit when its
     * span, half its m_20205_ on either side of its distance, overlaps that shell. For example,
     * with previous 6.0 and radius 7.2, a target at 7.5 with half-width 0.3 is hit because 7.5 -
     * 0.3 is not above 7.2.
     */
    private void tickOverloadWave() {
        double previous = overloadRadius;
        overloadRadius = Math.min(TenTailsPhaseThreeBalance.OVERLOAD_RADIUS, overloadRadius + 1.2);
        Vec3 origin = boss.m_20182_();
        for (LivingEntity target : boss.m_9236_().m_6443_(LivingEntity.class,
                new AABB(origin, origin).m_82400_(overloadRadius + 2.0),
                e -> e != boss && e.m_6084_() && boss.m_6779_(e))) {
            if (overloadHit.contains(target.m_20148_())) continue;
            double distance = target.m_20182_().m_82554_(origin);
            double thickness = target.m_20205_() * 0.5;
            if (distance + thickness < previous || distance - thickness > overloadRadius) continue;
            // Marked before the line-of-sight and damage checks, so a target that is blocked or
            // rejects the damage is not retried later in the same wave.
            overloadHit.add(target.m_20148_());
            // Casts a ray from 0.8 above the origin to the target, and any block collider in the
            // way spares the target.
            if (boss.m_9236_().m_45547_(new ClipContext(origin.m_82520_(0, 0.8, 0), target.m_146892_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss)).m_6662_() != HitResult.Type.MISS) continue;
            DamageSource source = boss.m_269291_().m_269333_(boss);
            // The guard only cuts knockback to a quarter and leaves damage unchanged. It is
            // evaluated before the damage call.
            boolean guarded = target instanceof Player player && CombatGuard.active(player) && CombatGuard.frontal(player, source);
            // Knockback and disruption follow only when the damage call returns true.
            if (!target.m_6469_(source, TenTailsPhaseThreeBalance.OVERLOAD_DAMAGE)) continue;
            double strength = guarded ? 0.25 : 1.0;
            target.m_147240_(TenTailsPhaseThreeBalance.OVERLOAD_KNOCKBACK * strength,
                    boss.m_20185_() - target.m_20185_(), boss.m_20189_() - target.m_20189_());
            // The f_22278_ value, clamped to 0..1, scales the upward push. A value of 0.8 on an
            // unguarded hit gives 0.35 * 0.2 = 0.07.
            double resistance = Math.max(0, Math.min(1, target.m_21133_(Attributes.f_22278_)));
            target.m_5997_(0, TenTailsPhaseThreeBalance.OVERLOAD_UPWARD_KNOCKBACK * strength * (1 - resistance), 0);
            target.f_19864_ = true;
            if (target instanceof Player player)
                ChakraChargingDisruption.apply(player, TenTailsPhaseThreeBalance.OVERLOAD_DISRUPTION);
        }
        ring(origin, overloadRadius, RED);
        // Full size ends the wave, which the per-tick effect check and the overload end condition
        // both read.
        if (overloadRadius >= TenTailsPhaseThreeBalance.OVERLOAD_RADIUS) overloadRadius = -1.0;
    }

    /**
     * Places 24 points 15 degrees apart, 0.2 above the origin. Each point is sent separately to
     * every level player within m_20280_ 160 * 160 = 25600 of the boss.
     */
    private void ring(Vec3 origin, double radius, ParticleOptions particle) {
        ServerLevel level = (ServerLevel) boss.m_9236_();
        for (int i = 0; i < 24; i++) {
            double angle = Math.PI * 2 * i / 24;
            Vec3 at = origin.m_82520_(Math.cos(angle) * radius, 0.2, Math.sin(angle) * radius);
            for (ServerPlayer player : level.m_6907_())
                if (player.m_20280_(boss) <= 160 * 160)
                    level.m_8624_(player, particle, true, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.08, 0.12, 0.08, 0);
        }
    }

    /**
     * Uses the same 25600 squared-distance gate as ring, with vertical spread at half the
     * horizontal spread.
     */
    private void particles(Vec3 at, int count, double spread) {
        ServerLevel level = (ServerLevel) boss.m_9236_();
        for (ServerPlayer player : level.m_6907_())
            if (player.m_20280_(boss) <= 160 * 160)
                level.m_8624_(player, RED, true, at.f_82479_, at.f_82480_, at.f_82481_, count,
                        spread, spread * 0.5, spread, 0.01);
    }

    /**
     * A null first argument means no player is left out of hearing the sound.
     */
    private void sound(SoundEvent sound, float volume, float pitch) {
        boss.m_9236_().m_5594_(null, boss.m_20183_(), sound, SoundSource.HOSTILE, volume, pitch);
    }
}
