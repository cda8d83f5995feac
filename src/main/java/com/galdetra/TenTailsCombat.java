/*
 * Runs the boss's fight as a tick-driven state machine whose current state is the combat action
 * stored on the boss. Each tick() lowers cooldowns, then either counts down incapacitation or a
 * phase transition, waits out recovery or stagger, picks a weighted random attack while idle, or
 * advances the running attack by its elapsed-tick counter. start() checks an attack, then fixes
 * its origin, facing, primary target, surface cache and cooldown. recover() and cancel() return
 * the boss to RECOVERY, either vulnerable or not. Phase-three and phase-four attacks are handed to
 * two helper objects owned here. save() and load() persist counters, clamping each one to its
 * range.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

final class TenTailsCombat {
    /**
     * States the boss can be in. The boss stores the current one, and tick() branches on it. Of
     * the nineteen values, the twelve for which attack() is true can be started by start(); the
     * others are reached only through change() or recover().
     */
    enum Action {
        IDLE,
        TAIL_SWEEP,
        GROUND_SLAM,
        BARRAGE,
        ROAR,
        RECOVERY,
        INCAPACITATED,
        TRANSFORM,
        FISSION,
        CRUSHING_HAND,
        COMMAND_ROAR,
        THIRD_TRANSFORM,
        TENDRIL_GRAB,
        LEECH_FIELD,
        CHAKRA_OVERLOAD,
        STAGGER,
        CATACLYSM_ROAR,
        TENPENCHII,
        COLOSSAL_BOMB;

        /**
         * start() rejects any action for which this returns false. The seven excluded states are
         * idle, recovery, stagger, incapacitation and the three transition states.
         */
        boolean attack() {
            return this != IDLE && this != RECOVERY && this != INCAPACITATED
                    && this != TRANSFORM && this != THIRD_TRANSFORM && this != STAGGER
                    && this != CATACLYSM_ROAR;
        }
    }

    private final TenTailsFirstFormEntity boss;
    /**
     * Remaining ticks per action. tick() lowers every entry by one, never below zero. An action
     * with no entry reads as 0 through cooldown(), so it counts as ready.
     */
    private final EnumMap<Action, Integer> cooldowns = new EnumMap<>(Action.class);
    /**
     * Removed from the idle candidate list whenever more than one candidate remains, so the same
     * attack is not picked twice in a row unless it is the only choice.
     */
    private Action lastAttack = Action.IDLE;
    /**
     * Ticks since the last change(). change() resets it to 0, and the current branch of tick()
     * raises it by one each tick. Every attack timing below is checked against this value.
     */
    private int elapsed;
    /**
     * Recovery or stagger ticks left. Idle is entered only when this reaches 0 and no ground wave
     * is still running.
     */
    private int recovery;
    private int incapacitation;
    private int transformation;
    private int thirdTransformation;
    private final TenTailsPhaseThreeCombat phaseThree;
    private final TenTailsPhaseFourCombat phaseFour;
    /**
     * Countdown for the CATACLYSM_ROAR transition, set to 60 by beginCataclysm(). It is saved only
     * while that action is current.
     */
    private int cataclysmTransition;
    /**
     * Set once on entering cataclysm. It keeps beginCataclysm() from running a second time and is
     * kept across save/load.
     */
    private boolean cataclysmEntered;
    /**
     * Set when the second-form transformation begins or ends. While it holds in the second form,
     * idle forces FISSION as soon as its cooldown allows. It is cleared when the fission wave
     * spawns or the third transformation starts.
     */
    private boolean firstWavePending;
    /**
     * Local copy of the vulnerability flag. vulnerable() also requires RECOVERY or STAGGER, so a
     * stale true outside those states is not reported.
     */
    private boolean vulnerable;
    /**
     * Centre used for sweep, roar, slam ring and wave geometry. start() sets it to the boss
     * position, and GROUND_SLAM later moves it to the palm's ground point.
     */
    private Vec3 origin = Vec3.f_82478_;
    /**
     * Horizontal unit direction from the boss to the target, taken at attack start. It defines the
     * sweep cone and the tail warning arc.
     */
    private Vec3 forward = Vec3.f_82478_;
    private float attackYaw;
    /**
     * UUID of the target at start(). If the boss's target changes or becomes invalid mid-attack,
     * tick() cancels the attack.
     */
    private UUID primaryTarget;
    /**
     * Barrage landing points chosen at start(). There are always four for BARRAGE and none for any
     * other action; recover() and cancel() empty the list.
     */
    private List<Vec3> impacts = List.of();
    private Wave wave;
    private Vec3 crushingImpact;
    /**
     * Surface height keyed by block column, filled by groundAt(). It is cleared at each attack
     * start, cancel and load, so heights are read once per attack.
     */
    private final Map<Long, Double> ground = new HashMap<>();
    /**
     * Surface height keyed by the block position just under a target's feet, filled by
     * groundBelow() for the wave's airborne check. It is cleared together with ground.
     */
    private final Map<Long, Double> groundBelowFeet = new HashMap<>();

    /**
     * The phase helpers are built with the same boss and live as long as this object. save(),
     * load() and cancel() forward to them.
     */
    TenTailsCombat(TenTailsFirstFormEntity boss) {
        this.boss = boss;
        this.phaseThree = new TenTailsPhaseThreeCombat(boss);
        this.phaseFour = new TenTailsPhaseFourCombat(boss);
    }

    TenTailsPhaseThreeCombat phaseThree() {
        return this.phaseThree;
    }

    TenTailsPhaseFourCombat phaseFour() {
        return this.phaseFour;
    }

    /**
     * Reads the boss's stored action rather than a local field, so it agrees with whatever
     * change() last wrote.
     */
    boolean isStaggered() {
        return this.boss.getCombatAction() == Action.STAGGER;
    }

    /**
     * True in every non-idle state, including recovery and transitions, so the boss is held in
     * place whenever it is not idle.
     */
    boolean stationary() {
        return this.boss.getCombatAction() != Action.IDLE;
    }

    boolean vulnerable() {
        // Both parts are needed. The flag alone can remain true while the boss has left recovery,
        // and recovery alone may have been entered with the flag false.
        return this.vulnerable
                && (this.boss.getCombatAction() == Action.RECOVERY || this.isStaggered());
    }

    int incapacitationTicks() {
        return this.incapacitation;
    }

    /**
     * Missing entries read as 0, meaning ready. load() writes an entry for every action, but a
     * fresh instance starts empty.
     */
    int cooldown(Action action) {
        return this.cooldowns.getOrDefault(action, 0);
    }

    /**
     * Negative values are stored as 0, so a caller cannot make the read-back cooldown negative.
     */
    void setCooldown(Action action, int ticks) {
        this.cooldowns.put(action, Math.max(0, ticks));
    }

    Vec3 crushingImpact() {
        // Outside a CRUSHING_HAND attack the field is null, and the boss's live contact point is
        // returned instead of a fixed impact.
        return this.crushingImpact == null ? this.boss.getCrushingContactPosition() : this.crushingImpact;
    }

    private int generalRecovery() {
        // Recovery length used after non-vulnerable endings and cancels. In cataclysm recover()
        // then scales it, for example 14 becomes ceil(10.5) = 11.
        return this.boss.hasAdvancedForm() ? 14 : 20;
    }

    /**
     * Only one branch runs per tick, in priority order: incapacitation, cataclysm roar, third
     * transform, transform, recovery/stagger, idle selection, then the running attack. Cooldowns
     * and phase-three effects are updated first, so they advance in every state.
     */
    void tick() {
        this.cooldowns.replaceAll((action, value) -> Math.max(0, value - 1));
        this.phaseThree.tickEffects();
        if (this.boss.isIncapacitated()) {
            this.stopMoving();
            this.boss.setCombatActionTicks(++this.elapsed);
            // When the countdown ends, the boss gets m_21233_() * 0.25F through m_21153_ and goes
            // into ordinary non-vulnerable recovery. Until then it emits particles every 20 ticks.
            if (--this.incapacitation <= 0) {
                this.boss.m_21153_(this.boss.m_21233_() * 0.25F);
                this.recover(this.generalRecovery(), false);
            } else if (this.boss.f_19797_ % 20 == 0) {
                this.particles(
                        ParticleTypes.f_123762_,
                        this.boss.m_20182_().m_82520_(0.0, 1.0, 0.0),
                        6,
                        2.0,
                        0.2);
            }
            // Returns early so phase checks, target checks and attack selection are all skipped
            // while incapacitated.
            return;
        }
        this.boss.updateCombatPhase();
        // Cataclysm is entered from inside tick() once the boss reports it, but never during a
        // form transformation and only once, as guarded by cataclysmEntered.
        if (this.boss.isCataclysm() && !this.cataclysmEntered && !this.boss.isTransforming()) {
            this.beginCataclysm();
        }
        Action action = this.boss.getCombatAction();
        if (action == Action.CATACLYSM_ROAR) {
            this.stopMoving();
            this.boss.setCombatActionTicks(++this.elapsed);
            this.phaseFour.transition(this.elapsed);
            // cataclysmTransition starts at 60, so the roar lasts 60 ticks. phaseFour.transition()
            // gets each elapsed value 1..60 along the way.
            if (--this.cataclysmTransition <= 0) {
                this.recover(this.generalRecovery(), false);
            }
            return;
        }
        if (action == Action.THIRD_TRANSFORM) {
            this.stopMoving();
            this.boss.setCombatActionTicks(++this.elapsed);
            // From elapsed 30 on, enterThirdForm() is called on every tick of the transition. It
            // is called again when the 60-tick countdown ends, just before recovery.
            if (this.elapsed >= 30) {
                this.boss.enterThirdForm();
            }
            this.phaseThree.transformation(this.elapsed);
            if (--this.thirdTransformation <= 0) {
                this.boss.enterThirdForm();
                this.recover(this.generalRecovery(), false);
                this.boss.updateCombatPhase();
            }
            return;
        }
        if (action == Action.TRANSFORM) {
            this.stopMoving();
            this.boss.setCombatActionTicks(++this.elapsed);
            // Small chakra puffs every 5 ticks over the 60-tick transform. The final tick bursts,
            // arms the first fission wave and gives FISSION a 40-tick cooldown, so it cannot start
            // the moment recovery ends.
            if (this.elapsed % 5 == 0) {
                this.bodyChakra(false);
            }
            if (--this.transformation <= 0) {
                this.bodyChakra(true);
                this.sound(SoundEvents.f_11894_, 5.0F, 0.55F);
                this.firstWavePending = true;
                this.cooldowns.put(Action.FISSION, 40);
                this.recover(this.generalRecovery(), false);
                this.boss.updateCombatPhase();
            }
            return;
        }
        if (action == Action.RECOVERY || action == Action.STAGGER) {
            this.stopMoving();
            if (this.vulnerable && this.boss.f_19797_ % 5 == 0) {
                this.highlight();
            }
            // A slam wave can still be spreading after its attack has switched to recovery. It
            // keeps ticking here, but it is dropped as soon as no living entity is found in the
            // 26-block box around its origin.
            if (this.wave != null) {
                if (this.nearby(this.origin, 26.0).isEmpty()) {
                    this.wave = null;
                } else {
                    this.wave.tick();
                }
            }
            this.boss.setCombatActionTicks(++this.elapsed);
            // Recovery ends only when both its countdown has run out and any wave has finished. A
            // long wave therefore extends the recovery beyond its tick count.
            if (--this.recovery <= 0 && this.wave == null) {
                this.vulnerable = false;
                this.boss.setVulnerable(false);
                this.change(Action.IDLE);
            }
            return;
        }
        if (action == Action.IDLE) {
            // Selection runs once every 10 ticks, and only when the current target is valid and
            // m_142582_ accepts it.
            if (this.boss.f_19797_ % 10 == 0
                    && this.valid(this.boss.m_5448_())
                    && this.boss.m_142582_(this.boss.m_5448_())) {
                if (TenTailsGrabs.hasGrabs(this.boss)) {
                    return;
                }
                // A full absorption in the third form preempts the weighted draw, so
                // CHAKRA_OVERLOAD starts whenever its cooldown is 0.
                if (this.boss.isThirdForm()
                        && this.boss.isAbsorptionFull()
                        && this.cooldown(Action.CHAKRA_OVERLOAD) == 0) {
                    this.start(Action.CHAKRA_OVERLOAD);
                    return;
                }
                double distance = horizontalDistance(this.boss.m_5448_().m_20182_(), this.boss.m_20182_());
                List<Action> candidates = new ArrayList<>();
                // Candidates depend on horizontal distance. Within 20 blocks sweep, slam, roar and
                // barrage all qualify; beyond 33.6 only barrage, plus any form-specific attacks.
                if (distance <= 33.6F) {
                    candidates.add(Action.TAIL_SWEEP);
                }
                if (distance <= 26.0) {
                    candidates.add(Action.GROUND_SLAM);
                }
                if (distance <= 20.0) {
                    candidates.add(Action.ROAR);
                }
                candidates.add(Action.BARRAGE);
                int summons = this.boss.hasAdvancedForm()
                        ? TenTailsFission.livingCount(this.boss)
                        : 0;
                if (this.boss.hasAdvancedForm()) {
                    // In the second form, a pending first wave with FISSION ready and fewer than 6
                    // summons living bypasses the weighted draw.
                    if (!this.boss.isThirdForm()
                            && this.firstWavePending
                            && this.cooldown(Action.FISSION) == 0
                            && summons < 6) {
                        this.start(Action.FISSION);
                        return;
                    }
                    // The selection range for CRUSHING_HAND is min(42, 29.4) = 29.4. start()
                    // itself accepts up to 42, so a direct call can start it from farther away.
                    if (distance <= Math.min(42.0, 29.399998664855957)) {
                        candidates.add(Action.CRUSHING_HAND);
                    }
                    if (summons < 6) {
                        candidates.add(Action.FISSION);
                    }
                    if (summons > 0) {
                        candidates.add(Action.COMMAND_ROAR);
                    }
                }
                if (this.boss.isThirdForm()) {
                    if (this.phaseThree.canGrab()) {
                        candidates.add(Action.TENDRIL_GRAB);
                    }
                    if (this.phaseThree.canField()) {
                        candidates.add(Action.LEECH_FIELD);
                    }
                }
                if (this.boss.isCataclysm()) {
                    if (this.phaseFour.canStart(Action.TENPENCHII)) {
                        candidates.add(Action.TENPENCHII);
                    }
                    if (this.phaseFour.canStart(Action.COLOSSAL_BOMB)) {
                        candidates.add(Action.COLOSSAL_BOMB);
                    }
                }
                // Candidates on cooldown are removed before the repeat filter. The last attack is
                // dropped only if at least one other candidate would remain.
                candidates.removeIf(candidate -> this.cooldown(candidate) > 0);
                if (candidates.size() > 1) {
                    candidates.remove(this.lastAttack);
                }
                if (candidates.isEmpty()) {
                    return;
                }
                // Players within the 20-block box around the boss. This count changes the slam and
                // roar weights.
                int players = (int) this.nearby(20.0).stream().filter(Player.class::isInstance).count();
                int total = 0;
                for (Action candidate : candidates) {
                    total += this.weight(candidate, distance, players);
                }
                // Weighted random pick among the remaining candidates
                int pick = this.boss.m_217043_().m_188503_(total);
                for (Action candidate : candidates) {
                    pick -= this.weight(candidate, distance, players);
                    if (pick < 0) {
                        this.start(candidate);
                        break;
                    }
                }
            }
            return;
        }
        // Every remaining state is a running attack, so the boss is kept still and must still have
        // the same valid target it started with.
        this.stopMoving();
        LivingEntity target = this.boss.m_5448_();
        if (!this.valid(target) || !target.m_20148_().equals(this.primaryTarget)) {
            this.cancel();
            return;
        }
        // The yaw fixed at start() is reapplied every tick, which keeps the attack's facing locked
        // even if the target moves.
        this.boss.m_146922_(this.attackYaw);
        this.boss.m_5618_(this.attackYaw);
        this.boss.m_5616_(this.attackYaw);
        this.boss.setCombatActionTicks(++this.elapsed);
        switch (action) {
            case TAIL_SWEEP -> {
                // Warning particles every 4 ticks, the hit on tick 24, and non-vulnerable recovery
                // on tick 36.
                if (this.elapsed < 24 && this.elapsed % 4 == 0) {
                    this.tailWarning();
                }
                if (this.elapsed == 24) {
                    this.sweep();
                }
                if (this.elapsed >= 36) {
                    this.recover(this.generalRecovery(), false);
                }
            }
            case GROUND_SLAM -> {
                if (this.elapsed < 30 && this.elapsed % 5 == 0) {
                    this.ring(this.origin, 10.5, ParticleTypes.f_123797_);
                }
                // On tick 30 the origin moves to the palm position, with its height from
                // groundAt(). A new Wave expands from there, and recovery (vulnerable, 60 ticks)
                // starts on tick 38 while the wave keeps running.
                if (this.elapsed == 30) {
                    Vec3 palm = this.boss.getSlamImpactPosition();
                    this.origin = new Vec3(
                            palm.f_82479_,
                            this.groundAt(palm.f_82479_, this.boss.m_20186_(), palm.f_82481_),
                            palm.f_82481_);
                    this.wave = new Wave();
                    this.sound(SoundEvents.f_11913_, 4.0F, 0.55F);
                    this.particles(
                            ParticleTypes.f_123813_,
                            this.origin.m_82520_(0.0, 0.3, 0.0),
                            6,
                            2.0,
                            0.1);
                }
                if (this.wave != null) {
                    this.wave.tick();
                }
                if (this.elapsed >= 38) {
                    this.recover(60, true);
                }
            }
            case BARRAGE -> {
                // Landing warnings and mouth charge every 5 ticks. Bombs launch at launchTick 0,
                // 10, 20 and 30, which are elapsed 30, 40, 50 and 60, one per captured impact.
                if (this.elapsed % 5 == 0) {
                    for (Vec3 impact : this.impacts) {
                        TenTailsBarrageBomb.warn(this.boss, impact, 4.5);
                    }
                    this.chargeMouth();
                }
                int launchTick = this.elapsed - 30;
                if (launchTick >= 0
                        && launchTick % 10 == 0
                        && launchTick / 10 < this.impacts.size()) {
                    TenTailsBarrageBomb.launch(
                            this.boss, this.mouth(), this.impacts.get(launchTick / 10), 4.5, 12.0F);
                }
                // With four impacts this is elapsed 70. That tick's launchTick of 40 gives index
                // 4, which is past the list, so nothing launches on the tick recovery begins.
                if (this.elapsed >= 30 + this.impacts.size() * 10) {
                    this.recover(60, true);
                }
            }
            case ROAR -> {
                // Charges for 30 ticks with a 20-block ring at the origin, roars on tick 30, and
                // recovers non-vulnerably on tick 40.
                if (this.elapsed < 30 && this.elapsed % 5 == 0) {
                    this.chargeMouth();
                    this.ring(this.origin, 20.0, ParticleTypes.f_123799_);
                }
                if (this.elapsed == 30) {
                    this.roar();
                }
                if (this.elapsed >= 40) {
                    this.recover(this.generalRecovery(), false);
                }
            }
            case CRUSHING_HAND -> {
                // The warning repeats every 4 ticks before the hit on tick 26. Vulnerable recovery
                // starts on tick 36.
                if (this.elapsed < 26 && this.elapsed % 4 == 0) {
                    this.crushingWarning();
                }
                if (this.elapsed == 26) {
                    this.crushingHand();
                }
                if (this.elapsed >= 36) {
                    this.recover(60, true);
                }
            }
            case FISSION -> {
                if (this.elapsed < 40 && this.elapsed % 5 == 0) {
                    this.bodyChakra(false);
                }
                // On tick 40 the body bursts and a fission wave is summoned. This clears
                // firstWavePending so the forced fission in idle stops.
                if (this.elapsed == 40) {
                    this.bodyChakra(true);
                    TenTailsFission.summonWave(this.boss);
                    this.firstWavePending = false;
                }
                if (this.elapsed >= 50) {
                    this.recover(this.generalRecovery(), false);
                }
            }
            case COMMAND_ROAR -> {
                if (this.elapsed < 24 && this.elapsed % 5 == 0) {
                    this.particles(
                            ParticleTypes.f_123745_,
                            this.boss.getMouthPosition(),
                            8,
                            0.6,
                            0.025);
                }
                // On tick 24 the command roar plays its sound, a 48-radius ring visual and the
                // empower call for the summons. Recovery follows on tick 34.
                if (this.elapsed == 24) {
                    this.sound(SoundEvents.f_12363_, 5.0F, 0.55F);
                    JutsuVisuals.send(
                            this.boss,
                            JutsuVisuals.Shape.RING,
                            this.boss.m_20182_().m_82520_(0.0, 0.4, 0.0),
                            this.boss.m_20182_().m_82520_(0.0, 1.0, 0.0),
                            0x75CFEC,
                            48.0,
                            16);
                    TenTailsFission.empower(this.boss);
                }
                if (this.elapsed >= 34) {
                    this.recover(this.generalRecovery(), false);
                }
            }
            case TENDRIL_GRAB,
                    LEECH_FIELD,
                    CHAKRA_OVERLOAD -> {
                // The phase helper reports when the attack is finished. Its phase-three attacks
                // end in non-vulnerable recovery, while phase-four attacks end in vulnerable
                // 60-tick recovery.
                if (this.phaseThree.tickAttack(action, this.elapsed)) {
                    this.recover(this.generalRecovery(), false);
                }
            }
            case TENPENCHII,
                    COLOSSAL_BOMB -> {
                if (this.phaseFour.tickAttack(action, this.elapsed)) {
                    this.recover(60, true);
                }
            }
        }
    }

    /**
     * Relative odds for the idle draw, read twice per draw: once to sum the total and once while
     * picking. The result must stay positive for every candidate, or the picked index can land on
     * none. Farther targets favour barrage, tendril grab, leech field and colossal bomb, and
     * cataclysm raises slam and crushing hand to 9.
     */
    private int weight(Action action, double distance, int players) {
        return switch (action) {
            case TAIL_SWEEP -> distance <= 33.6F ? this.boss.hasAdvancedForm() ? 7 : 5 : 1;
            case GROUND_SLAM -> this.boss.isCataclysm()
                    ? 9
                    : players <= 1 && !this.boss.hasAdvancedForm() ? 4 : 6;
            case BARRAGE -> distance > 33.6F ? 8 : distance > 20.0 ? 4 : 1;
            case ROAR -> players > 1 ? 5 : 2;
            case CRUSHING_HAND -> this.boss.isCataclysm() ? 9 : 7;
            case FISSION -> this.boss.isThirdForm() ? 1 : 5;
            case COMMAND_ROAR -> 2;
            case TENDRIL_GRAB -> distance > 18.0 ? 12 : 6;
            case LEECH_FIELD -> distance > 18.0 ? 10 : 5;
            case TENPENCHII -> 8;
            case COLOSSAL_BOMB -> distance > 20.0 ? 7 : 3;
            default -> 1;
        };
    }

    /**
     * Returns false without touching state for the early checks: client side, incapacitated, not
     * idle, on cooldown, invalid target, non-attack action, grabs active, or the wrong form or
     * range. Later failures (crushing ground mismatch, phase begin refused) return after origin,
     * facing, yaw and caches have already been updated, but before any cooldown is set.
     */
    boolean start(Action action) {
        if (this.boss.m_9236_().f_46443_
                || this.boss.isIncapacitated()
                || this.boss.getCombatAction() != Action.IDLE
                || this.cooldown(action) > 0
                || !this.valid(this.boss.m_5448_())
                || !action.attack()) {
            return false;
        }
        if (TenTailsGrabs.hasGrabs(this.boss)) {
            return false;
        }
        if ((action == Action.FISSION || action == Action.COMMAND_ROAR
                || action == Action.CRUSHING_HAND) && !this.boss.hasAdvancedForm()) {
            return false;
        }
        if ((action == Action.TENDRIL_GRAB || action == Action.LEECH_FIELD
                || action == Action.CHAKRA_OVERLOAD) && !this.boss.isThirdForm()) {
            return false;
        }
        if ((action == Action.TENPENCHII || action == Action.COLOSSAL_BOMB)
                && (!this.boss.isCataclysm() || !this.phaseFour.canStart(action))) {
            return false;
        }
        if (action == Action.FISSION && TenTailsFission.livingCount(this.boss) >= 6) {
            return false;
        }
        if (action == Action.CRUSHING_HAND
                && horizontalDistance(this.boss.m_5448_().m_20182_(), this.boss.m_20182_()) > 42.0) {
            return false;
        }
        LivingEntity target = this.boss.m_5448_();
        this.origin = this.boss.m_20182_();
        // The facing direction is the flattened, normalised boss-to-target vector. If the target
        // is almost straight above or below, it falls back to the boss's own look direction
        // flattened.
        this.forward = target.m_20182_()
                .m_82546_(this.origin)
                .m_82542_(1.0, 0.0, 1.0)
                .m_82541_();
        if (this.forward.m_82556_() < 0.01) {
            this.forward = this.boss.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_();
        }
        // Converts the facing into yaw degrees as atan2(-x, z). For example, facing (0,0,1) gives
        // 0° and facing (1,0,0) gives -90°.
        this.attackYaw = (float) Math.toDegrees(Math.atan2(-this.forward.f_82479_, this.forward.f_82481_));
        this.boss.m_146922_(this.attackYaw);
        this.boss.m_5618_(this.attackYaw);
        this.boss.m_5616_(this.attackYaw);
        this.primaryTarget = target.m_20148_();
        // The caches are cleared before any groundAt() call below, so heights for this attack are
        // read fresh instead of coming from the previous attack's columns.
        this.ground.clear();
        this.groundBelowFeet.clear();
        // In advanced form the slam is centred on the palm from the start, so its warning ring is
        // drawn there. Otherwise the ring stays at the boss until tick 30 moves the origin.
        if (action == Action.GROUND_SLAM && this.boss.hasAdvancedForm()) {
            Vec3 palm = this.boss.getSlamImpactPosition();
            this.origin = new Vec3(
                    palm.f_82479_,
                    this.groundAt(palm.f_82479_, this.boss.m_20186_(), palm.f_82481_),
                    palm.f_82481_);
        }
        this.impacts = action == Action.BARRAGE ? this.captureImpacts(target) : List.of();
        if (action == Action.CRUSHING_HAND) {
            Vec3 palm = this.boss.getCrushingContactPosition();
            double y = this.groundAt(palm.f_82479_, this.boss.m_20186_(), palm.f_82481_);
            // The crushing hand starts only if the surface under the palm is within 1 block of the
            // boss's feet height. The impact is set 0.15 above that surface.
            if (Math.abs(y - this.boss.m_20186_()) > 1.0) {
                return false;
            }
            this.crushingImpact = new Vec3(palm.f_82479_, y + 0.15, palm.f_82481_);
        }
        if ((action == Action.TENDRIL_GRAB || action == Action.LEECH_FIELD
                    || action == Action.CHAKRA_OVERLOAD)
                && !this.phaseThree.begin(action)) {
            return false;
        }
        if ((action == Action.TENPENCHII || action == Action.COLOSSAL_BOMB)
                && !this.phaseFour.begin(action)) {
            return false;
        }
        // Base cooldowns in ticks. Phase-three and phase-four actions fall to the default 0 here
        // and are then given their own values just below; CHAKRA_OVERLOAD keeps 0 from this
        // method.
        this.cooldowns.put(
                action,
                switch (action) {
                    case TAIL_SWEEP -> 160;
                    case GROUND_SLAM -> 240;
                    case BARRAGE -> 300;
                    case ROAR -> 300;
                    case CRUSHING_HAND -> 220;
                    case FISSION -> this.boss.isThirdForm() ? 700 : 440;
                    case COMMAND_ROAR -> 500;
                    default -> 0;
                });
        if (action == Action.TENDRIL_GRAB) {
            this.setCooldown(action, 360);
        }
        if (action == Action.LEECH_FIELD) {
            this.setCooldown(action, 400);
        }
        if (action == Action.TENPENCHII) {
            this.setCooldown(action, 1200);
        }
        if (action == Action.COLOSSAL_BOMB) {
            this.setCooldown(action, 700);
        }
        // From here on the attack is committed. It is recorded for the repeat filter, elapsed is
        // reset, and the first warnings play on tick 0.
        this.lastAttack = action;
        this.change(action);
        this.stopMoving();
        this.sound(action == Action.TAIL_SWEEP ? SoundEvents.f_12361_ : SoundEvents.f_11894_, 3.0F, 0.6F);
        if (action == Action.TAIL_SWEEP) {
            this.tailWarning();
        }
        if (action == Action.BARRAGE) {
            for (Vec3 impact : this.impacts) {
                TenTailsBarrageBomb.warn(this.boss, impact, 4.5);
            }
        }
        if (action == Action.CRUSHING_HAND) {
            this.crushingWarning();
        }
        return true;
    }

    /**
     * Calls cancel() first so leftover attack state is cleared. The later change() then replaces
     * the RECOVERY that cancel() set with TRANSFORM for 60 ticks.
     */
    void beginTransformation() {
        if (this.boss.m_9236_().f_46443_
                || this.boss.isIncapacitated()
                || this.boss.isTransforming()) {
            return;
        }
        this.cancel();
        this.boss.enterSecondForm();
        this.transformation = 60;
        this.firstWavePending = true;
        this.change(Action.TRANSFORM);
        this.stopMoving();
        this.bodyChakra(true);
        this.sound(SoundEvents.f_11894_, 5.0F, 0.4F);
    }

    /**
     * Clears the pending first wave, so fission is no longer forced once the boss heads for its
     * third form. It then shows the transition's first frame at once.
     */
    void beginThirdTransformation() {
        if (this.boss.m_9236_().f_46443_
                || this.boss.isIncapacitated()
                || this.boss.isTransforming()) {
            return;
        }
        this.cancel();
        this.firstWavePending = false;
        this.thirdTransformation = 60;
        this.change(Action.THIRD_TRANSFORM);
        this.stopMoving();
        this.phaseThree.transformation(1);
    }

    /**
     * Guarded by cataclysmEntered, so only the first call takes effect. Both tick() and
     * phaseThreeCompleted() route here.
     */
    void beginCataclysm() {
        if (this.boss.m_9236_().f_46443_ || this.boss.isIncapacitated() || this.cataclysmEntered) {
            return;
        }
        this.cancel();
        this.cataclysmEntered = true;
        this.cataclysmTransition = 60;
        this.change(Action.CATACLYSM_ROAR);
        this.stopMoving();
        this.phaseFour.transition(0);
    }

    void phaseThreeCompleted() {
        this.beginCataclysm();
    }

    /**
     * Clears the phase helpers and barrage bombs, but unlike cancel() it leaves the current
     * action, caches and recovery as they are.
     */
    void clearTemporaryEffects() {
        this.phaseThree.clear();
        this.phaseFour.clear();
        TenTailsBarrageBomb.clear(this.boss);
    }

    /**
     * Applies only during COLOSSAL_BOMB. recover() sets the vulnerable flag and the countdown (45
     * ticks in cataclysm), then change() switches the action to STAGGER while keeping both.
     */
    void interruptColossal() {
        if (this.boss.getCombatAction() != Action.COLOSSAL_BOMB) {
            return;
        }
        this.cancel();
        this.recover(60, true);
        this.change(Action.STAGGER);
    }

    /**
     * Works only in the third form and when the phase helper agrees. Remaining vulnerable recovery
     * is kept if it exceeds 40; for example, 55 ticks left gives max(55, 40) = 55 outside
     * cataclysm, and recover() scales that by 0.75 in cataclysm.
     */
    void stagger() {
        if (!this.boss.isThirdForm() || !this.phaseThree.beginStagger()) {
            return;
        }
        int preservedRecovery = this.boss.getCombatAction() == Action.RECOVERY && this.vulnerable
                ? this.recovery
                : 0;
        this.cancel();
        this.recover(Math.max(preservedRecovery, 40), true);
        this.change(Action.STAGGER);
    }

    /**
     * A burst sends more and faster particles, adds a ring visual and plays a sound. Non-burst
     * calls are the periodic build-up puffs.
     */
    private void bodyChakra(boolean burst) {
        Vec3 body = this.boss.modelPoint(0.0, 7.0, 0.0);
        this.particles(
                ParticleTypes.f_123799_,
                body,
                burst ? 65 : 18,
                9.449999570846558,
                burst ? 0.15 : 0.02);
        this.particles(
                ParticleTypes.f_123762_,
                body.m_82520_(0.0, 8.4F, 0.0),
                burst ? 30 : 8,
                6.299999713897705,
                0.025);
        if (burst) {
            JutsuVisuals.send(
                    this.boss,
                    JutsuVisuals.Shape.RING,
                    this.boss.m_20182_().m_82520_(0.0, 0.4, 0.0),
                    this.boss.m_20182_().m_82520_(0.0, 1.0, 0.0),
                    0x792CA9,
                    14.0,
                    16);
            this.sound(SoundEvents.f_11913_, 3.0F, 0.5F);
        }
    }

    private void crushingWarning() {
        Vec3 impact = this.crushingImpact();
        // The visual's key is the boss's m_19879_() XOR a constant, so each refresh passes the
        // same key for this boss.
        JutsuVisuals.refresh(
                this.boss,
                JutsuVisuals.Shape.RING,
                impact,
                impact,
                0xFFA055,
                12.59999942779541,
                6,
                this.boss.m_19879_() ^ 0x23_000000);
        this.ring(impact, 12.59999942779541, ParticleTypes.f_123797_);
        this.particles(ParticleTypes.f_123797_, impact, 5, 1.4, 0.015);
    }

    private void crushingHand() {
        Vec3 impact = this.crushingImpact();
        // nearby() returns a box, so the horizontal radius is checked again here. A target must
        // also be within 6.3 blocks vertically and have a block-clear line from 0.7 above the
        // impact.
        for (LivingEntity target : this.nearby(impact, 12.59999942779541)) {
            if (horizontalDistance(target.m_20182_(), impact) <= 12.59999942779541
                    && Math.abs(target.m_20186_() - impact.f_82480_) <= 6.299999713897705
                    && this.clear(impact.m_82520_(0.0, 0.7, 0.0), target)) {
                this.damage(target, 14.0F, 2.0, 0.3);
            }
        }
        this.particles(ParticleTypes.f_123813_, impact, 5, 3.779999828338623, 0.08);
        this.particles(ParticleTypes.f_123796_, impact, 32, 6.299999713897705, 0.08);
        this.ring(impact, 12.59999942779541, ParticleTypes.f_123796_);
        this.sound(SoundEvents.f_11913_, 4.0F, 0.45F);
    }

    /**
     * Chooses four landing points. Targets are ordered players first and then by distance to the
     * boss, with the primary target forced to the front. Because the primary is always in the
     * list, the modulo wraps over at least one target, so with one target all four points circle
     * that target.
     */
    private List<Vec3> captureImpacts(LivingEntity primary) {
        List<LivingEntity> targets = new ArrayList<>(this.nearby(67.19999694824219));
        targets.sort(Comparator
                .<LivingEntity>comparingInt(instance -> instance instanceof Player
                        ? 0
                        : 1)
                .thenComparingDouble(this.boss::m_20280_));
        targets.remove(primary);
        targets.add(0, primary);
        List<Vec3> result = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // A point that cannot be placed 9.5 away from all earlier points within 24 attempts
            // keeps the last attempted position.
            Vec3 base = targets.get(i % targets.size()).m_20182_();
            Vec3 impact = base;
            // Spiral outward until the impact keeps its distance from earlier ones
            for (int attempt = 0; attempt < 24; attempt++) {
                double angle = i * 2.4 + attempt * 0.8;
                // Integer division steps the radius: attempt 0 is the target itself, attempts 1-7
                // use 9.5, 8-15 use 19, and 16-23 use 28.5. The angle grows by 0.8 rad per
                // attempt, and i * 2.4 staggers the starting angle of each bomb.
                double radius = attempt == 0 ? 0.0 : 9.5 * (1 + attempt / 8);
                impact = base.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
                Vec3 candidate = impact;
                if (result.stream().noneMatch(previous -> horizontalDistance(previous, candidate) < 9.5)) {
                    break;
                }
            }
            // Each point is lowered onto the surface found by groundAt() for its column, plus
            // 0.15.
            result.add(new Vec3(
                    impact.f_82479_,
                    this.groundAt(
                            impact.f_82479_,
                            impact.f_82480_,
                            impact.f_82481_)
                            + 0.15,
                    impact.f_82481_));
        }
        return List.copyOf(result);
    }

    /**
     * A target is hit when it is inside the squared horizontal reach and within 10.5 blocks
     * vertically. It must also stand almost on the origin or at most 80° off the facing direction,
     * meaning a dot product of at least cos 80° ≈ 0.174, and have a clear line from the origin.
     */
    private void sweep() {
        for (LivingEntity target : this.nearby(33.6F)) {
            Vec3 offset = target.m_20182_()
                    .m_82546_(this.origin)
                    .m_82542_(1.0, 0.0, 1.0);
            if (offset.m_82556_() <= 1128.9598974609398
                    && Math.abs(target.m_20186_() - this.origin.f_82480_) <= 10.5
                    && (!(offset.m_82556_() > 0.01)
                            || !(offset.m_82541_().m_82526_(this.forward)
                                    < Math.cos(Math.toRadians(80.0))))
                    && this.clear(target)) {
                this.damage(target, 8.0F, 1.8, 0.1);
            }
        }
        this.sound(SoundEvents.f_12317_, 4.0F, 0.5F);
        this.tailWarning();
    }

    /**
     * Targets inside the 20-block box must also be within 20 blocks in full 3D (squared 400) and
     * have a clear line. Players hit also get a 60-tick chakra charging disruption.
     */
    private void roar() {
        this.sound(SoundEvents.f_11894_, 5.0F, 0.45F);
        JutsuVisuals.send(
                this.boss,
                JutsuVisuals.Shape.RING,
                this.origin.m_82520_(0.0, 0.5, 0.0),
                this.origin.m_82520_(0.0, 1.5, 0.0),
                0xA961DD,
                20.0,
                12);
        for (LivingEntity target : this.nearby(20.0)) {
            if (target.m_20238_(this.origin) <= 400.0 && this.clear(target)) {
                this.damage(target, 4.0F, 1.1, 0.15);
                if (target instanceof Player player) {
                    ChakraChargingDisruption.apply(player, 60);
                }
            }
        }
    }

    /**
     * Whether the guard counts is decided before damage is applied. Knockback and lift are applied
     * only when m_6469_ reports the hit landed. For example, vertical 0.25, guarded, resistance
     * 0.4 gives 0.25 × 0.25 × 0.6 = 0.0375 lift.
     */
    private void damage(LivingEntity target, float amount, double horizontal, double vertical) {
        DamageSource source = this.boss.m_269291_().m_269333_(this.boss);
        boolean guarded = target instanceof Player player
                && CombatGuard.active(player)
                && CombatGuard.frontal(player, source);
        if (target.m_6469_(source, amount)) {
            // A frontal guard cuts the knockback to a quarter
            double modifier = guarded ? 0.25 : 1.0;
            target.m_147240_(
                    horizontal * modifier,
                    this.origin.f_82479_ - target.m_20185_(),
                    this.origin.f_82481_ - target.m_20189_());
            double resistance = target.m_21133_(Attributes.f_22278_);
            target.m_5997_(
                    0.0,
                    vertical * modifier
                            * (1.0 - Mth.m_14008_(resistance, 0.0, 1.0)),
                    0.0);
            target.f_19864_ = true;
        }
    }

    private boolean valid(LivingEntity target) {
        // The target must be present, pass m_6084_ and m_6779_, not be flagged by m_213877_, share
        // the boss's level, and lie within the squared distance limit of the boss.
        return target != null
                && target.m_6084_()
                && !target.m_213877_()
                && target.m_9236_() == this.boss.m_9236_()
                && this.boss.m_6779_(target)
                && this.boss.m_20280_(target) <= 4515.839589843759;
    }

    private List<LivingEntity> nearby(double horizontal) {
        return this.nearby(this.boss.m_20182_(), horizontal);
    }

    /**
     * Returns every living entity except the boss inside a box extended by horizontal on X and Z
     * and by 33.6 vertically, filtered by m_6084_ and m_6779_. Corners of the box reach past the
     * radius, so callers that need a circle check it again.
     */
    private List<LivingEntity> nearby(Vec3 center, double horizontal) {
        return this.boss.m_9236_()
                .m_6443_(
                        LivingEntity.class,
                        new AABB(center, center).m_82377_(horizontal, 33.6F, horizontal),
                        entity -> entity != this.boss
                                && entity.m_6084_()
                                && this.boss.m_6779_(entity));
    }

    private boolean clear(LivingEntity target) {
        return this.clear(this.origin.m_82520_(0.0, 0.7, 0.0), target);
    }

    /**
     * True only when a block-collider ray that ignores fluids reaches the target's m_146892_ point
     * without a hit. Entities do not block it.
     */
    private boolean clear(Vec3 from, LivingEntity target) {
        return this.boss.m_9236_()
                .m_45547_(
                        new ClipContext(
                                from,
                                target.m_146892_(),
                                ClipContext.Block.COLLIDER,
                                ClipContext.Fluid.NONE,
                                this.boss))
                .m_6662_()
                == HitResult.Type.MISS;
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) {
        // Length from m_165924_ of the difference. Callers use it for ring and radius tests on the
        // ground plane.
        return a.m_82546_(b).m_165924_();
    }

    // Surface height per column, cached for the current attack
    private double groundAt(double x, double fallback, double z) {
        // The key uses y = 0, so it names only the column. The fallback used on the first call for
        // a column is the one whose result later calls get, whatever fallback they pass.
        long key = BlockPos.m_121882_(Mth.m_14107_(x), 0, Mth.m_14107_(z));
        return this.ground.computeIfAbsent(key, ignored -> {
            // Scans 16 blocks downward, starting 3 above the floored fallback height. The first
            // block with a non-empty collision shape gives its Y plus the shape's top. An unloaded
            // block, or no solid block found, gives the fallback.
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(
                    Mth.m_14107_(x),
                    Mth.m_14107_(fallback) + 3,
                    Mth.m_14107_(z));
            for (int i = 0; i < 16; i++, cursor.m_122184_(0, -1, 0)) {
                if (!this.boss.m_9236_().m_46805_(cursor)) {
                    return fallback;
                }
                VoxelShape shape = this.boss.m_9236_()
                        .m_8055_(cursor)
                        .m_60812_(this.boss.m_9236_(), cursor);
                if (!shape.m_83281_()) {
                    return cursor.m_123342_() + shape.m_83297_(Direction.Axis.Y);
                }
            }
            return fallback;
        });
    }

    private double groundBelow(LivingEntity target) {
        // The key is the block just under the feet, including its Y, so targets at different
        // heights in one column are cached separately. The scan covers up to 8 blocks, and with no
        // solid block found it returns the target's Y minus 8.
        BlockPos feet = BlockPos.m_274561_(target.m_20185_(), target.m_20186_() - 0.01, target.m_20189_());
        return this.groundBelowFeet.computeIfAbsent(
                feet.m_121878_(),
                ignored -> {
                    BlockPos.MutableBlockPos cursor = feet.m_122032_();
                    for (int i = 0; i < 8; i++, cursor.m_122184_(0, -1, 0)) {
                        if (!this.boss.m_9236_().m_46805_(cursor)) {
                            return target.m_20186_() - 8.0;
                        }
                        VoxelShape shape = this.boss.m_9236_()
                                .m_8055_(cursor)
                                .m_60812_(this.boss.m_9236_(), cursor);
                        if (!shape.m_83281_()) {
                            return cursor.m_123342_() + shape.m_83297_(Direction.Axis.Y);
                        }
                    }
                    return target.m_20186_() - 8.0;
                });
    }

    /**
     * Draws the sweep area: 25 points along the 33.6-block arc from 80° left of facing to 80°
     * right, plus both edge lines at distances 4, 7, … 31, ten points each. Every point sits 0.2
     * above the cached surface.
     */
    private void tailWarning() {
        double angle = Math.atan2(this.forward.f_82481_, this.forward.f_82479_);
        double spread = Math.toRadians(80.0);
        int steps = 24;
        for (int i = 0; i <= steps; i++) {
            double current = angle - spread + spread * 2.0 * i / steps;
            double x = this.origin.f_82479_ + Math.cos(current) * 33.6F;
            double z = this.origin.f_82481_ + Math.sin(current) * 33.6F;
            this.particles(
                    ParticleTypes.f_123797_,
                    new Vec3(x, this.groundAt(x, this.origin.f_82480_, z) + 0.2, z),
                    1,
                    0.05,
                    0.0);
        }
        for (int side : new int[] {-1, 1}) {
            for (int distance = 4; distance < 33.6F; distance += 3) {
                double x = this.origin.f_82479_ + Math.cos(angle + side * spread) * distance;
                double z = this.origin.f_82481_ + Math.sin(angle + side * spread) * distance;
                this.particles(
                        ParticleTypes.f_123797_,
                        new Vec3(x, this.groundAt(x, this.origin.f_82480_, z) + 0.2, z),
                        1,
                        0.05,
                        0.0);
            }
        }
    }

    /**
     * Places 32 evenly spaced points at the given radius, each set on its column's surface, so the
     * ring follows the terrain.
     */
    private void ring(Vec3 center, double radius, ParticleOptions type) {
        int points = 32;
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2 * i / points;
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;
            this.particles(type, new Vec3(x, this.groundAt(x, center.f_82480_, z) + 0.15, z), 1, 0.04, 0.0);
        }
    }

    private Vec3 mouth() {
        return this.boss.getMouthPosition();
    }

    private void chargeMouth() {
        Vec3 mouth = this.mouth();
        this.particles(ParticleTypes.f_123799_, mouth, 8, 1.05F, 0.03);
        JutsuVisuals.refresh(
                this.boss,
                JutsuVisuals.Shape.TAILED_BEAST_BOMB,
                mouth,
                mouth,
                0x51206B,
                1.26F,
                6,
                this.boss.m_19879_() ^ 0x19_000000);
    }

    /**
     * In advanced form the boss's weak point and body are marked. Otherwise two points 3.57 ahead
     * are marked, offset 9.03 to either side of the attack facing.
     */
    private void highlight() {
        if (this.boss.hasAdvancedForm()) {
            this.particles(
                    ParticleTypes.f_123810_,
                    this.boss.getWeakPointPosition(),
                    7, 0.8, 0.01);
            this.particles(
                    ParticleTypes.f_123810_,
                    this.boss.modelPoint(0.0, 1.2, 0.0),
                    7, 2.0, 0.01);
            this.particles(
                    ParticleTypes.f_123808_,
                    this.boss.m_20182_().m_82520_(0.0, 2.0, 0.0),
                    10, 3.0, 0.02);
        } else {
            Vec3 front = this.boss.m_20182_().m_82549_(this.boss.m_20154_()
                    .m_82542_(1.0, 0.0, 1.0)
                    .m_82541_()
                    .m_82490_(3.569999837875366));
            Vec3 side = new Vec3(-this.forward.f_82481_, 0.0, this.forward.f_82479_)
                    .m_82490_(9.029999589920044);
            this.particles(ParticleTypes.f_123810_, front.m_82549_(side).m_82520_(0.0, 1.0, 0.0), 5, 0.6, 0.01);
            this.particles(ParticleTypes.f_123810_, front.m_82546_(side).m_82520_(0.0, 1.0, 0.0), 5, 0.6, 0.01);
            this.particles(ParticleTypes.f_123808_, this.boss.m_20182_().m_82520_(0.0, 2.5, 0.0), 10, 3.0, 0.02);
        }
    }

    /**
     * Sends the particles separately to each server player within 67.2 blocks plus twice
     * m_20205_() of the boss. The vertical spread is 0.3 of the horizontal spread.
     */
    private void particles(ParticleOptions type, Vec3 center, int count, double spread, double speed) {
        ServerLevel level = (ServerLevel) this.boss.m_9236_();
        double distance = 67.19999694824219 + this.boss.m_20205_() * 2.0F;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20280_(this.boss) <= distance * distance) {
                level.m_8624_(
                        player,
                        type,
                        true,
                        center.f_82479_,
                        center.f_82480_,
                        center.f_82481_,
                        count,
                        spread,
                        spread * 0.3,
                        spread,
                        speed);
            }
        }
    }

    private void sound(SoundEvent sound, float volume, float pitch) {
        this.boss.m_9236_()
                .m_5594_(
                        null,
                        this.boss.m_20183_(),
                        sound,
                        SoundSource.HOSTILE,
                        volume,
                        pitch);
    }

    /**
     * Stops the navigation and any pending move request, and zeroes horizontal velocity. Vertical
     * velocity is kept, so the boss can still fall, except while incapacitated or transforming,
     * when it is zeroed too.
     */
    private void stopMoving() {
        this.boss.m_21573_().m_26573_();
        if (this.boss.m_21566_().m_24995_()) {
            this.boss.m_21566_()
                    .m_6849_(
                            this.boss.m_20185_(),
                            this.boss.m_20186_(),
                            this.boss.m_20189_(),
                            0.0);
        }
        this.boss.m_20334_(
                0.0,
                this.boss.isIncapacitated() || this.boss.isTransforming()
                        ? 0.0
                        : this.boss.m_20184_().f_82480_,
                0.0);
    }

    /**
     * The single place that switches action. It resets the local elapsed counter and the boss's
     * synced tick count together, so they stay equal at the start of each state.
     */
    private void change(Action action) {
        this.elapsed = 0;
        this.boss.setCombatAction(action);
        this.boss.setCombatActionTicks(0);
    }

    /**
     * In cataclysm the duration is cut to a quarter off and rounded up, but never below 1; for
     * example, 60 becomes 45 and 20 becomes 15. It also empties the barrage impacts so no further
     * launches happen.
     */
    private void recover(int ticks, boolean vulnerable) {
        if (this.boss.isCataclysm()) {
            ticks = Math.max(1, (int) Math.ceil(ticks * 0.75));
        }
        this.vulnerable = vulnerable;
        this.boss.setVulnerable(vulnerable);
        this.recovery = ticks;
        this.impacts = List.of();
        this.change(Action.RECOVERY);
    }

    /**
     * Clears every piece of attack state, phase helpers and bombs, then drops into ordinary
     * non-vulnerable recovery. Callers that want a different state call change() right after.
     */
    void cancel() {
        this.wave = null;
        this.impacts = List.of();
        this.ground.clear();
        this.groundBelowFeet.clear();
        this.crushingImpact = null;
        this.phaseThree.clear();
        this.phaseFour.clear();
        TenTailsBarrageBomb.clear(this.boss);
        this.recover(this.generalRecovery(), false);
    }

    /**
     * Ignored if already incapacitated. Otherwise it cancels the attack, clears summons, clears
     * the target through m_6710_(null) and holds the boss for 400 ticks, with the count kept by
     * tick().
     */
    void incapacitate() {
        if (this.boss.isIncapacitated()) {
            return;
        }
        this.cancel();
        TenTailsFission.clear(this.boss);
        this.incapacitation = 400;
        this.vulnerable = false;
        this.boss.setVulnerable(false);
        this.boss.m_6710_(null);
        this.change(Action.INCAPACITATED);
        this.stopMoving();
    }

    /**
     * Countdowns are saved only while their own action is current; otherwise 0 is written, so
     * load() will not resume that state. Recovery is saved only during recovery or stagger, and
     * general recovery is written otherwise.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        CompoundTag cds = new CompoundTag();
        this.cooldowns.forEach((action, cooldown) -> cds.m_128405_(action.name(), cooldown));
        tag.m_128365_("Cooldowns", cds);
        tag.m_128359_("LastAttack", this.lastAttack.name());
        tag.m_128405_("Incapacitation", this.incapacitation);
        tag.m_128405_("Transformation", this.boss.getCombatAction() == Action.TRANSFORM ? this.transformation : 0);
        tag.m_128405_("ThirdTransformation", this.boss.getCombatAction() == Action.THIRD_TRANSFORM ? this.thirdTransformation : 0);
        tag.m_128365_("PhaseThree", this.phaseThree.save());
        tag.m_128379_("CataclysmEntered", this.cataclysmEntered);
        tag.m_128405_("CataclysmTransition", this.boss.getCombatAction() == Action.CATACLYSM_ROAR ? this.cataclysmTransition : 0);
        tag.m_128379_("FirstWavePending", this.firstWavePending);
        tag.m_128405_("Recovery", this.boss.getCombatAction() == Action.RECOVERY || this.isStaggered() ? this.recovery : this.generalRecovery());
        return tag;
    }

    void load(CompoundTag tag) {
        this.cooldowns.clear();
        for (Action action : Action.values()) {
            // Every action gets an entry, clamped to 0..12000, so after loading no cooldown is
            // missing from the map.
            this.cooldowns.put(
                    action,
                    Mth.m_14045_(tag.m_128469_("Cooldowns").m_128451_(action.name()), 0, 12_000));
        }
        // An unknown or empty name falls back to IDLE instead of failing the load.
        try {
            this.lastAttack = Action.valueOf(tag.m_128461_("LastAttack"));
        } catch (IllegalArgumentException ignored) {
            this.lastAttack = Action.IDLE;
        }
        this.wave = null;
        this.impacts = List.of();
        this.ground.clear();
        this.groundBelowFeet.clear();
        // Vulnerability is never restored. Any recovery resumed after a load is non-vulnerable.
        this.vulnerable = false;
        this.boss.setVulnerable(false);
        this.incapacitation = Mth.m_14045_(tag.m_128451_("Incapacitation"), 0, 400);
        this.transformation = Mth.m_14045_(tag.m_128451_("Transformation"), 0, 60);
        this.thirdTransformation = Mth.m_14045_(tag.m_128451_("ThirdTransformation"), 0, 60);
        this.phaseThree.load(tag.m_128469_("PhaseThree"));
        this.phaseFour.clear();
        this.cataclysmEntered = tag.m_128471_("CataclysmEntered");
        this.cataclysmTransition = Mth.m_14045_(tag.m_128451_("CataclysmTransition"), 0, 60);
        this.firstWavePending = tag.m_128471_("FirstWavePending");
        // Only one state is resumed, in priority order: incapacitation, cataclysm roar, third
        // transform, transform, and otherwise recovery. Elapsed is rebuilt as 60 minus the
        // remaining count; for example, 20 ticks of third transform left gives elapsed 40, which
        // is at least 30, so the third form is applied at once.
        if (this.incapacitation > 0) {
            this.change(Action.INCAPACITATED);
        } else if (this.cataclysmTransition > 0) {
            this.cataclysmEntered = true;
            this.change(Action.CATACLYSM_ROAR);
            this.elapsed = 60 - this.cataclysmTransition;
            this.boss.setCombatActionTicks(this.elapsed);
        } else if (this.thirdTransformation > 0) {
            this.change(Action.THIRD_TRANSFORM);
            this.elapsed = 60 - this.thirdTransformation;
            if (this.elapsed >= 30) {
                this.boss.enterThirdForm();
            }
            this.boss.setCombatActionTicks(this.elapsed);
        } else if (this.transformation > 0) {
            this.boss.enterSecondForm();
            this.change(Action.TRANSFORM);
            this.elapsed = 60 - this.transformation;
            this.boss.setCombatActionTicks(this.elapsed);
        } else {
            this.recover(this.generalRecovery(), false);
            // A saved recovery is clamped to 0..60 and then raised to at least 1, so the boss
            // always spends at least one tick in recovery after loading.
            if (tag.m_128441_("Recovery")) {
                this.recovery = Math.max(1, Mth.m_14045_(tag.m_128451_("Recovery"), 0, 60));
            }
        }
    }

    /**
     * The ground-slam shock ring. It grows 0.4 blocks per tick from radius 0 up to 26, which takes
     * about 65 ticks, and removes itself from the outer object when it reaches 26.
     */
    private final class Wave {
        private double radius;
        private int age;
        /**
         * Entities already reached by this wave. Each one is tested at most once per wave, even if
         * it was in the air when the front passed.
         */
        private final Set<UUID> crossed = new HashSet<>();

        void tick() {
            double previous = this.radius;
            this.radius = Math.min(26.0, this.radius + 0.4);
            for (LivingEntity target : TenTailsCombat.this.nearby(
                    TenTailsCombat.this.origin,
                    this.radius + 2.0)) {
                if (this.crossed.contains(target.m_20148_())) {
                    continue;
                }
                double distance = horizontalDistance(target.m_20182_(), TenTailsCombat.this.origin);
                double width = target.m_20205_() * 0.5;
                // Only entities the wavefront passed over this tick
                if (distance + width < previous || distance - width > this.radius) {
                    continue;
                }
                this.crossed.add(target.m_20148_());
                double ground = TenTailsCombat.this.groundBelow(target);
                // Damage needs feet no more than 0.6 above the surface under them, so jumping
                // clears the wave. The entity must not be entirely below that surface, and it
                // needs a clear line from the origin.
                if (!(target.m_20186_() - ground > 0.6)
                        && !(target.m_20186_() + target.m_20206_() < ground)
                        && TenTailsCombat.this.clear(target)) {
                    TenTailsCombat.this.damage(target, 10.0F, 1.8, 0.25);
                }
            }
            // Every 4th tick it draws the ring and kicks up block particles at 12 points on the
            // front. Points whose surface block m_60795_ reports are skipped.
            if (++this.age % 4 == 0) {
                TenTailsCombat.this.ring(
                        TenTailsCombat.this.origin,
                        this.radius,
                        ParticleTypes.f_123796_);
                for (int i = 0; i < 12; i++) {
                    double angle = Math.PI * 2 * i / 12.0;
                    double x = TenTailsCombat.this.origin.f_82479_ + Math.cos(angle) * this.radius;
                    double z = TenTailsCombat.this.origin.f_82481_ + Math.sin(angle) * this.radius;
                    double y = TenTailsCombat.this.groundAt(x, TenTailsCombat.this.origin.f_82480_, z);
                    BlockState state = TenTailsCombat.this.boss.m_9236_()
                            .m_8055_(BlockPos.m_274561_(x, y - 0.1, z));
                    if (!state.m_60795_()) {
                        TenTailsCombat.this.particles(
                                new BlockParticleOption(ParticleTypes.f_123794_, state),
                                new Vec3(x, y + 0.1, z),
                                2,
                                0.1,
                                0.03);
                    }
                }
            }
            if (this.radius >= 26.0) {
                TenTailsCombat.this.wave = null;
            }
        }
    }
}
