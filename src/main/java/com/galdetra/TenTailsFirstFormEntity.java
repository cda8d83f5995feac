/*
 * Runs a multi-phase boss whose state lives in synced entity data (phase, current action, action
 * ticks, vulnerability, physical form, absorbed chakra, collision size), while TenTailsCombat
 * drives actions and this entity stores and exposes their results. Damage and health changes pass
 * through the health setter, which clamps at each phase threshold and calls updateCombatPhase,
 * which posts TenTailsPhaseChangeEvent and either starts a transformation through the combat
 * object or, when incapacitated, switches form at once. Form changes resize the collision box
 * after checking for free space, and model-space points such as mouth, weak point and tendril
 * paths are rotated by yaw and scaled by SIZE_MULTIPLIER. Two boss bars track effective health and
 * absorbed chakra; save and load rebuild form and phase consistency from the tag.
 */
package com.galdetra;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.ITeleporter;
import net.threetag.palladium.power.energybar.EnergyBar;

import software.bernie.geckolib.core.animation.AnimatableManager;

public final class TenTailsFirstFormEntity extends GedoMazoEntity implements OwnableEntity {
    /**
     * Base dimensions scale by this factor: MODEL_SCALE is 3.0 × 2.1 = 6.3, WIDTH is 9.0 × 2.1 =
     * 18.9 and HEIGHT is 7.0 × 2.1 = 14.7.
     */
    public static final float SIZE_MULTIPLIER = 2.1F;
    public static final float MODEL_SCALE = 3.0F * SIZE_MULTIPLIER;
    public static final float WIDTH = 9.0F * SIZE_MULTIPLIER;
    public static final float HEIGHT = 7.0F * SIZE_MULTIPLIER;
    private static final float THIRD_FORM_WIDTH = 20.3F;
    private static final float THIRD_FORM_HEIGHT = 30.449999F;
    private static final float THIRD_FORM_EYE_HEIGHT = 22.442001F;
    private static final AttributeModifier CATACLYSM_SPEED = new AttributeModifier(UUID.fromString("a85b670d-7519-413e-98e9-490bec93fe9e"), "Ten Tails Cataclysm", 0.15D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    /**
     * Seven keyframes of (side offset, up, forward) in model units; the last row matches
     * getTendrilOrigin's offsets, so the charge path ends at the tendril origin.
     */
    private static final double[][] TENDRIL_CHARGE_TRAJECTORY = {{0.253125D, 6.8625D, 3.3375D}, {0.100979140917D, 6.375990774409D, 3.776666339436D}, {-0.03229976039D, 5.839792872381D, 4.17690702947D}, {-0.144013975374D, 5.253797889533D, 4.532745414039D}, {-0.231521298861D, 4.618490506908D, 4.837199795234D}, {0.279643845241D, 2.854479487099D, 5.085818200448D}, {1.125D, 1.5D, 5.25D}};
    /**
     * Enum values are synced as ordinals and read back with values()[ordinal], so reordering
     * TenTailsCombatPhase, TenTailsCombat.Action or TenTailsForm changes what peers decode; saving
     * uses names instead.
     */
    private static final EntityDataAccessor<Integer> COMBAT_PHASE = SynchedEntityData.m_135353_(TenTailsFirstFormEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> COMBAT_ACTION = SynchedEntityData.m_135353_(TenTailsFirstFormEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> ACTION_TICKS = SynchedEntityData.m_135353_(TenTailsFirstFormEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> VULNERABLE = SynchedEntityData.m_135353_(TenTailsFirstFormEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> PHYSICAL_FORM = SynchedEntityData.m_135353_(TenTailsFirstFormEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> ABSORBED_CHAKRA = SynchedEntityData.m_135353_(TenTailsFirstFormEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> COLLISION_WIDTH = SynchedEntityData.m_135353_(TenTailsFirstFormEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> COLLISION_HEIGHT = SynchedEntityData.m_135353_(TenTailsFirstFormEntity.class, EntityDataSerializers.f_135029_);

    private final TenTailsCombat combat = new TenTailsCombat(this);
    /**
     * Built in a field initializer, so it takes the display name at construction time; later form
     * and name changes push the new name through m_6456_.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(m_5446_(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * Starts hidden (constructor) and is only made visible by advancePhase or updateAbsorptionBar
     * once the phase ordinal reaches CHAKRA_DEVOURER.
     */
    private final ServerBossEvent absorptionBossEvent = new ServerBossEvent(Component.m_237115_("boss.galdetra.ten_tails_absorption"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * Set only for the duration of the inherited load so the health setter and updateCombatPhase
     * skip clamping, incapacitation and phase changes while saved values are being applied.
     */
    private boolean restoringCombatData;

    public TenTailsFirstFormEntity(EntityType<? extends TenTailsFirstFormEntity> type, Level level) {
        super(type, level);
        this.absorptionBossEvent.m_8321_(false);
        this.m_21557_(false);
    }

    /**
     * The same base values are re-applied in m_7378_ after loading, so both places must change
     * together.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return m_21552_()
                .m_22268_(Attributes.f_22276_, 1024.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22284_, 20.0D)
                .m_22268_(Attributes.f_22281_, 40.0D)
                .m_22268_(Attributes.f_22277_, 32.0D * SIZE_MULTIPLIER)
                .m_22268_(Attributes.f_22279_, 0.14D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(COMBAT_PHASE, 0);
        this.f_19804_.m_135372_(COMBAT_ACTION, 0);
        this.f_19804_.m_135372_(ACTION_TICKS, 0);
        this.f_19804_.m_135372_(VULNERABLE, false);
        this.f_19804_.m_135372_(PHYSICAL_FORM, 0);
        this.f_19804_.m_135372_(ABSORBED_CHAKRA, 0);
        this.f_19804_.m_135372_(COLLISION_WIDTH, WIDTH);
        this.f_19804_.m_135372_(COLLISION_HEIGHT, HEIGHT);
    }

    /**
     * The null check matters because field initializers run after super(), so combat is still null
     * if the superclass calls this during construction.
     */
    @Override
    protected boolean stationary() {
        return this.combat != null && this.combat.stationary();
    }

    public TenTailsCombatPhase getCombatPhase() {
        return TenTailsCombatPhase.values()[this.f_19804_.m_135370_(COMBAT_PHASE)];
    }

    TenTailsCombat.Action getCombatAction() {
        return TenTailsCombat.Action.values()[this.f_19804_.m_135370_(COMBAT_ACTION)];
    }

    void setCombatAction(TenTailsCombat.Action action) {
        this.f_19804_.m_135381_(COMBAT_ACTION, action.ordinal());
    }

    public int getCombatActionTicks() {
        return this.f_19804_.m_135370_(ACTION_TICKS);
    }

    void setCombatActionTicks(int ticks) {
        this.f_19804_.m_135381_(ACTION_TICKS, ticks);
    }

    /**
     * Incapacitation is a combat action rather than death; while it holds, damage is rejected and
     * getEffectiveHealth reports 0.
     */
    @Override
    public boolean isIncapacitated() {
        return this.getCombatAction() == TenTailsCombat.Action.INCAPACITATED;
    }

    public TenTailsForm getPhysicalForm() {
        return TenTailsForm.values()[this.f_19804_.m_135370_(PHYSICAL_FORM)];
    }

    public boolean isSecondForm() {
        return this.getPhysicalForm() == TenTailsForm.SECOND;
    }

    public boolean isThirdForm() {
        return this.getPhysicalForm() == TenTailsForm.THIRD;
    }

    public boolean isCataclysm() {
        return this.getCombatPhase() == TenTailsCombatPhase.CATACLYSM;
    }

    public boolean hasAdvancedForm() {
        return this.getPhysicalForm() != TenTailsForm.FIRST;
    }

    public boolean isTransforming() {
        return this.getCombatAction() == TenTailsCombat.Action.TRANSFORM
                || this.getCombatAction() == TenTailsCombat.Action.THIRD_TRANSFORM
                || this.getCombatAction() == TenTailsCombat.Action.CATACLYSM_ROAR;
    }

    public boolean isVulnerable() {
        return this.f_19804_.m_135370_(VULNERABLE);
    }

    void setVulnerable(boolean vulnerable) {
        this.f_19804_.m_135381_(VULNERABLE, vulnerable);
    }

    @Override
    public int getIncapacitationTicks() {
        return this.combat.incapacitationTicks();
    }

    /**
     * Real health stays at 1 while incapacitated, so this returns 0 in that case to push the boss
     * bar to empty and make every phase threshold test pass.
     */
    public float getEffectiveHealth() {
        return this.isIncapacitated() ? 0.0F : this.m_21223_();
    }

    TenTailsCombat combat() {
        return this.combat;
    }

    /**
     * Maps the synced action to an animation name; three cases depend on extra state: RECOVERY
     * shows "stagger" for a staggered third form, TENDRIL_GRAB switches to "absorb" from tick 24
     * (the end of the charge path), and IDLE picks "hurt" for advanced forms while f_20916_ is
     * positive, otherwise "walk" or "idle" by the motion vector's m_165925_ value against 0.0001.
     */
    public String getCombatAnimation() {
        return switch (this.getCombatAction()) {
            case TAIL_SWEEP -> "tail_sweep";
            case GROUND_SLAM -> "ground_slam";
            case BARRAGE -> "barrage";
            case ROAR -> "roar";
            case RECOVERY -> this.isThirdForm() && this.combat.isStaggered() ? "stagger" : "recovery";
            case INCAPACITATED -> "incapacitated";
            case TRANSFORM -> "transform";
            case FISSION -> "fission";
            case CRUSHING_HAND -> "crushing_hand";
            case COMMAND_ROAR -> "command_roar";
            case THIRD_TRANSFORM -> this.isThirdForm() ? "third_transform" : "roar";
            case TENDRIL_GRAB -> this.getCombatActionTicks() >= 24 ? "absorb" : "tendril_grab";
            case LEECH_FIELD -> "leech_field";
            case CHAKRA_OVERLOAD -> "overload";
            case STAGGER -> "stagger";
            case CATACLYSM_ROAR -> "cataclysm_roar";
            case TENPENCHII -> "tenpenchii";
            case COLOSSAL_BOMB -> "colossal_bomb";
            case IDLE -> this.hasAdvancedForm() && this.f_20916_ > 0
                    ? "hurt"
                    : this.m_20184_().m_165925_() > 0.0001D ? "walk" : "idle";
        };
    }

    /**
     * Advances at most one phase per call, because each branch returns; with m_21233_() at 1000
     * the thresholds are 750, 500 and 250 of effective health.
     */
    void updateCombatPhase() {
        if (this.m_9236_().f_46443_ || this.restoringCombatData || this.combat == null) {
            return;
        }
        // Phase changes wait until a running transformation finishes, so a transformation is never
        // interrupted by the next one.
        if (this.isTransforming()) {
            return;
        }

        if (this.getCombatPhase() == TenTailsCombatPhase.AWAKENING && this.getEffectiveHealth() <= this.m_21233_() * 0.75F) {
            this.advancePhase(TenTailsCombatPhase.FISSION);
            // An incapacitated boss cannot play the transformation action, so it takes the new
            // form immediately instead.
            if (this.isIncapacitated()) this.enterSecondForm();
            else this.combat.beginTransformation();
            return;
        }

        // The FISSION branch also requires an advanced form, so the third phase cannot begin while
        // the second transformation is still pending.
        if (this.getCombatPhase() == TenTailsCombatPhase.FISSION && this.hasAdvancedForm() && this.getEffectiveHealth() <= this.m_21233_() * 0.5F) {
            this.advancePhase(TenTailsCombatPhase.CHAKRA_DEVOURER);
            if (this.isIncapacitated()) this.enterThirdForm();
            else this.combat.beginThirdTransformation();
            return;
        }

        if (this.getCombatPhase() == TenTailsCombatPhase.CHAKRA_DEVOURER && this.isThirdForm() && this.getEffectiveHealth() <= this.m_21233_() * 0.25F) {
            this.advancePhase(TenTailsCombatPhase.CATACLYSM);
            // When incapacitated, the phase advances but the combat object is not told that phase
            // three completed.
            if (!this.isIncapacitated()) this.combat.phaseThreeCompleted();
        }
    }

    /**
     * Visibility of the absorption bar is recomputed here because reaching CHAKRA_DEVOURER or
     * later is what reveals it.
     */
    private void advancePhase(TenTailsCombatPhase next) {
        TenTailsCombatPhase previous = this.getCombatPhase();
        this.f_19804_.m_135381_(COMBAT_PHASE, next.ordinal());
        if (this.absorptionBossEvent != null) this.absorptionBossEvent.m_8321_(next.ordinal() >= TenTailsCombatPhase.CHAKRA_DEVOURER.ordinal());
        MinecraftForge.EVENT_BUS.post(new TenTailsPhaseChangeEvent(this, previous, next));
    }

    /**
     * Keeps the first-form width of 18.9 and grows only the height, from 14.7 to 32.55 when the
     * space allows; calling it again on an advanced form does nothing.
     */
    void enterSecondForm() {
        if (this.hasAdvancedForm()) {
            return;
        }
        float height = 32.55F;
        // The taller second form only fits if the space above the current box is free
        AABB extension = new AABB(this.m_20185_() - WIDTH / 2.0F, this.m_20186_() + HEIGHT, this.m_20189_() - WIDTH / 2.0F,
                this.m_20185_() + WIDTH / 2.0F, this.m_20186_() + height, this.m_20189_() + WIDTH / 2.0F).m_82406_(0.02D);
        // Any collision in the extension box, inflated by 0.02 on every side, keeps the old height
        // of 14.7, so a boss under a low ceiling changes form without growing taller.
        if (this.m_9236_().m_186434_(this, extension).iterator().hasNext()) {
            height = HEIGHT;
        }
        this.f_19804_.m_135381_(COLLISION_HEIGHT, height);
        this.f_19804_.m_135381_(PHYSICAL_FORM, TenTailsForm.SECOND.ordinal());
        // m_6210_ is the same call m_7350_ makes when these keys change, so the size read by
        // m_6972_ takes effect on this side right away.
        this.m_6210_();
        if (this.bossEvent != null) {
            this.bossEvent.m_6456_(this.m_5446_());
        }
    }

    /**
     * Tests the full 20.3 × 30.45 box from the feet up; if it is blocked, each size is capped by
     * m_20205_() and m_20206_(), so the boss keeps its current size instead of growing into
     * obstacles.
     */
    void enterThirdForm() {
        if (this.isThirdForm()) {
            return;
        }
        float width = THIRD_FORM_WIDTH;
        float height = THIRD_FORM_HEIGHT;
        AABB proposed = new AABB(this.m_20185_() - width / 2.0F, this.m_20186_(), this.m_20189_() - width / 2.0F,
                this.m_20185_() + width / 2.0F, this.m_20186_() + height, this.m_20189_() + width / 2.0F).m_82406_(0.02D);
        if (this.m_9236_().m_186434_(this, proposed).iterator().hasNext()) {
            width = Math.min(width, this.m_20205_());
            height = Math.min(height, this.m_20206_());
        }
        this.f_19804_.m_135381_(COLLISION_WIDTH, width);
        this.f_19804_.m_135381_(COLLISION_HEIGHT, height);
        this.f_19804_.m_135381_(PHYSICAL_FORM, TenTailsForm.THIRD.ordinal());
        this.m_6210_();
        if (this.bossEvent != null) {
            this.bossEvent.m_6456_(this.m_5446_());
        }
    }

    @Override
    protected Component m_5677_() {
        if (this.isThirdForm()) return Component.m_237115_("entity.galdetra.ten_tails_third_form");
        if (this.isSecondForm()) return Component.m_237115_("entity.galdetra.ten_tails_second_form");
        return super.m_5677_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return EntityDimensions.m_20395_(this.f_19804_.m_135370_(COLLISION_WIDTH), this.f_19804_.m_135370_(COLLISION_HEIGHT));
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        return this.isThirdForm() ? Math.min(dimensions.f_20378_ - 0.1F, THIRD_FORM_EYE_HEIGHT) : super.m_6431_(pose, dimensions);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (PHYSICAL_FORM.equals(key) || COLLISION_WIDTH.equals(key) || COLLISION_HEIGHT.equals(key)) {
            this.m_6210_();
        }
    }

    @Override
    public AABB m_6921_() {
        return super.m_6921_().m_82377_(42.0D, 12.0D * SIZE_MULTIPLIER, 42.0D);
    }

    /**
     * Turns model-space offsets into world positions: forward comes from yaw, right is
     * perpendicular to it in the horizontal plane, and each offset is multiplied by 2.1. At yaw 0,
     * forward is (0, 0, 1) and right is (-1, 0, 0), so modelPoint(0, 2.6, 2.4) lies 5.46 up and
     * 5.04 ahead of the position.
     */
    public Vec3 modelPoint(double bbX, double up, double forwardDistance) {
        double yaw = Math.toRadians(this.m_146908_());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        return this.m_20182_().m_82549_(right.m_82490_(bbX * SIZE_MULTIPLIER)).m_82549_(forward.m_82490_(forwardDistance * SIZE_MULTIPLIER)).m_82520_(0.0D, up * SIZE_MULTIPLIER, 0.0D);
    }

    public Vec3 getMouthPosition() {
        if (this.isThirdForm()) return this.modelPoint(0.3375D, 9.525D, 2.475D);
        return this.isSecondForm() ? this.modelPoint(1.147D, 13.053D, 1.643D) : this.modelPoint(0.0D, 2.6D, 2.4D);
    }

    public Vec3 getCrushingImpactPosition() {
        return this.combat.crushingImpact();
    }

    public Vec3 getSlamImpactPosition() {
        if (this.isThirdForm()) return this.modelPoint(1.5D, 0.0D, 6.0D);
        return this.isSecondForm() ? this.modelPoint(-3.188D, 0.0D, 3.863D) : this.m_20182_();
    }

    public Vec3 getCrushingContactPosition() {
        return this.modelPoint(0.0D, this.isThirdForm() ? 0.3D : 0.15D, 8.0D);
    }

    /**
     * Even sides use the positive side offset and odd sides the mirrored one.
     */
    public Vec3 getTendrilOrigin(int side) {
        return this.modelPoint(side % 2 == 0 ? 1.125D : -1.125D, 1.5D, 5.25D);
    }

    /**
     * Maps ticks 0–24 onto frames 0–6 and blends neighbouring keyframes linearly: at 10 ticks the
     * frame is 2.5, so index 2 and partial 0.5 give the midpoint of rows 2 and 3. Index is capped
     * at 5 so index + 1 stays within the seven rows, and from tick 24 on the result is the last
     * row.
     */
    public Vec3 getTendrilChargePosition(int side) {
        // Interpolate along the keyframed tendril path over the 24-tick charge
        double frame = Mth.m_14008_(this.getCombatActionTicks() * 6.0D / 24.0D, 0.0D, 6.0D);
        int index = Math.min(5, (int) frame);
        double partial = frame - index;
        double[] current = TENDRIL_CHARGE_TRAJECTORY[index];
        double[] next = TENDRIL_CHARGE_TRAJECTORY[index + 1];
        double x = current[0] + (next[0] - current[0]) * partial;
        double up = current[1] + (next[1] - current[1]) * partial;
        double forward = current[2] + (next[2] - current[2]) * partial;
        return this.modelPoint(side % 2 == 0 ? x : -x, up, forward);
    }

    public Vec3 getWeakPointPosition() {
        return this.isThirdForm() ? this.modelPoint(3.5625D, 0.65625D, -1.18125D) : this.modelPoint(-3.188D, 0.8D, 3.863D);
    }

    public int getAbsorbedChakra() {
        return this.f_19804_.m_135370_(ABSORBED_CHAKRA);
    }

    /**
     * The store caps at 1000, so each 10 absorbed points is one percent: 450 gives 45%.
     */
    public float getChakraAbsorptionPercent() {
        return (float) Math.min(100.0D, this.getAbsorbedChakra() / 10.0D);
    }

    public boolean isAbsorptionFull() {
        return this.getChakraAbsorptionPercent() >= 100.0F;
    }

    /**
     * Drains a player's NormalChakra bar and returns how much was taken, or 0 when the f_46443_
     * flag is set, the request is not positive, the boss is not in third form, is transforming or
     * incapacitated, or the player is in another level, fails the m_6084_ test or is not a valid
     * target.
     */
    public int absorbChakra(ServerPlayer player, int requested) {
        if (this.m_9236_().f_46443_ || requested <= 0 || !this.isThirdForm() || this.isTransforming()
                || this.isIncapacitated() || player.m_9236_() != this.m_9236_() || !player.m_6084_() || !this.m_6779_(player)) {
            return 0;
        }
        EnergyBar usable = NormalChakra.get(player);
        if (usable == null) {
            return 0;
        }
        // Negative bar values count as 0, and at most the available amount is taken: with 30
        // available and 50 requested, the bar is set to 0 and removed is 30.
        int before = Math.max(0, usable.get());
        usable.set(before - Math.min(before, requested));
        // Removed is measured from the bar after setting, so any limit the bar applies to set is
        // reflected in what is credited.
        int removed = Math.max(0, before - usable.get());
        int capacity = (int) Math.ceil(1000.0D);
        // The sum is widened to long before capping at 1000, so a large stored value plus removed
        // cannot overflow int.
        this.f_19804_.m_135381_(ABSORBED_CHAKRA, (int) Math.min(capacity, (long) this.getAbsorbedChakra() + removed));
        this.updateAbsorptionBar();
        return removed;
    }

    void consumeAbsorption() {
        this.f_19804_.m_135381_(ABSORBED_CHAKRA, 0);
        this.updateAbsorptionBar();
    }

    private void updateAbsorptionBar() {
        this.absorptionBossEvent.m_8321_(this.getCombatPhase().ordinal() >= TenTailsCombatPhase.CHAKRA_DEVOURER.ordinal());
        this.absorptionBossEvent.m_142711_(this.getChakraAbsorptionPercent() / 100.0F);
    }

    /**
     * Staggering happens only when the level's f_46443_ flag is false, since combat state is
     * driven from that side.
     */
    public void onTendrilBroken() {
        if (!this.m_9236_().f_46443_) {
            this.combat.stagger();
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.isIncapacitated() || this.isTransforming()) {
            return false;
        }
        // The health actually lost, not the requested amount, goes to the phase-four handler; it
        // is never negative, and a hit absorbed by a threshold clamp reports only the drop down to
        // that threshold.
        float before = this.m_21223_();
        boolean accepted = super.m_6469_(source, amount * (this.isVulnerable() ? 1.25F : 1.0F));
        if (accepted && !this.m_9236_().f_46443_) {
            this.combat.phaseFour().onBossDamaged(source, Math.max(0.0F, before - this.m_21223_()));
        }
        return accepted;
    }

    @Override
    public void m_21153_(float health) {
        // Health is clamped at each phase threshold so no phase can be skipped in one hit
        if (!this.m_9236_().f_46443_ && this.combat != null && !this.restoringCombatData) {
            // While a transformation plays, health changes are dropped entirely, not only damage.
            if (this.isTransforming()) {
                return;
            }
            float threshold = this.m_21233_() * 0.75F;
            // A NaN target counts as crossing the threshold. From 900 of 1000 in AWAKENING,
            // setting 100 stores 750 and moves to FISSION; the next hit then stops at 500.
            if (this.getCombatPhase() == TenTailsCombatPhase.AWAKENING
                    && this.m_21223_() > threshold
                    && (Float.isNaN(health) || health <= threshold)) {
                super.m_21153_(threshold);
                this.updateCombatPhase();
                return;
            }
            float thirdThreshold = this.m_21233_() * 0.5F;
            if (this.getCombatPhase() == TenTailsCombatPhase.FISSION
                    && this.m_21223_() > thirdThreshold
                    && (Float.isNaN(health) || health <= thirdThreshold)) {
                super.m_21153_(thirdThreshold);
                this.updateCombatPhase();
                return;
            }
            float finalThreshold = this.m_21233_() * 0.25F;
            if (this.getCombatPhase() == TenTailsCombatPhase.CHAKRA_DEVOURER
                    && this.m_21223_() > finalThreshold
                    && (Float.isNaN(health) || health <= finalThreshold)) {
                super.m_21153_(finalThreshold);
                this.updateCombatPhase();
                return;
            }
        }

        // Lethal or invalid health leaves the boss at 1 HP and incapacitated instead of dead
        if (!Float.isNaN(health) && health > 0.0F) {
            super.m_21153_(health);
        } else {
            super.m_21153_(1.0F);
            if (!this.m_9236_().f_46443_ && this.combat != null && !this.restoringCombatData) {
                this.combat.incapacitate();
                this.updateCombatPhase();
            }
        }

        // Every accepted health change rechecks the phase, covering drops below a threshold in
        // phases the clamps did not catch, such as FISSION before the second form exists.
        if (this.combat != null && !this.m_9236_().f_46443_ && !this.restoringCombatData) {
            this.updateCombatPhase();
        }
    }

    @Override
    public void m_6667_(DamageSource source) {
        if (!this.m_9236_().f_46443_ && !this.isTransforming()) {
            this.m_21153_(0.0F);
        }
    }

    @Override
    public void m_6074_() {
        this.m_146870_();
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        this.combat.tick();
        this.bossEvent.m_142711_(Mth.m_14036_(this.getEffectiveHealth() / this.m_21233_(), 0.0F, 1.0F));
        this.bossEvent.m_7003_(this.getCombatAction() == TenTailsCombat.Action.TENPENCHII);

        AttributeInstance movement = this.m_21051_(Attributes.f_22279_);
        // The +15% MULTIPLY_TOTAL modifier is added once, checked by identity so repeated ticks do
        // not stack it.
        if (this.isCataclysm() && !movement.m_22109_(CATACLYSM_SPEED)) {
            movement.m_22118_(CATACLYSM_SPEED);
        }
        this.updateAbsorptionBar();
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        this.bossEvent.m_6543_(player);
        this.updateAbsorptionBar();
        this.absorptionBossEvent.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        this.bossEvent.m_6539_(player);
        this.absorptionBossEvent.m_6539_(player);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        if (!this.m_9236_().f_46443_ && this.combat != null) {
            this.combat.clearTemporaryEffects();
        }
        if (this.bossEvent != null) {
            this.bossEvent.m_7706_();
        }
        if (this.absorptionBossEvent != null) {
            this.absorptionBossEvent.m_7706_();
        }
        super.m_142687_(reason);
    }

    @Override
    public void m_6593_(Component name) {
        super.m_6593_(name);
        if (this.bossEvent != null) {
            this.bossEvent.m_6456_(this.m_5446_());
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new TenTailsAnimationController(this));
    }

    @Override
    public LivingEntity m_269323_() {
        return this.getControllerUUID() != null && this.m_20194_() != null
                ? this.m_20194_().m_6846_().m_11259_(this.getControllerUUID())
                : null;
    }

    @Override
    public Team m_5647_() {
        Team team = this.controllerTeam();
        return team != null ? team : super.m_5647_();
    }

    @Override
    public boolean m_7307_(Entity other) {
        if (other == null) {
            return false;
        }
        if (other instanceof TenTailsTendrilEntity tendril && this.m_20148_().equals(tendril.m_21805_())) {
            return true;
        }
        if (other instanceof TenTailsFissionEntity creature && this.m_20148_().equals(creature.m_21805_())) {
            return true;
        }
        return other == this || super.m_7307_(other) || this.isControllerAlly(other);
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        return target != null && super.m_6779_(target) && WaterReleaseJutsus.enemy(this, target);
    }

    @Override
    public boolean m_6549_(EntityType<?> type) {
        return true;
    }

    @Override
    public void m_6710_(LivingEntity target) {
        super.m_6710_(target != null && !this.m_6779_(target) ? null : target);
    }

    @Override
    public boolean m_7327_(Entity target) {
        return false;
    }

    @Override
    public void m_8119_() {
        if (!this.m_9236_().f_46443_) {
            if (this.m_5448_() != null && (!this.m_6779_(this.m_5448_()) || this.isIncapacitated())) {
                this.m_6710_(null);
            }
        }
        super.m_8119_();
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override
    public Entity changeDimension(ServerLevel destination, ITeleporter teleporter) {
        return null;
    }

    @Override
    protected void m_8099_() {
        // The chase goal also runs while stationary, holding MOVE, LOOK and JUMP so lower-priority
        // look goals cannot turn or move the boss mid-action.
        this.f_21345_.m_25352_(1, new Goal() {
            {
                this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
            }

            @Override
            public boolean m_8036_() {
                return TenTailsFirstFormEntity.this.m_5448_() != null || TenTailsFirstFormEntity.this.stationary();
            }

            @Override
            public boolean m_183429_() {
                return true;
            }

            @Override
            public void m_8037_() {
                LivingEntity target = TenTailsFirstFormEntity.this.m_5448_();
                if (TenTailsFirstFormEntity.this.stationary() || target == null) {
                    this.m_8041_();
                    return;
                }

                TenTailsFirstFormEntity.this.m_21563_().m_24960_(target, 30.0F, 30.0F);
                // Stop distances are compared squared: 8 × 2.1 = 16.8 blocks in third form, 12 ×
                // 2.1 = 25.2 otherwise.
                double stopDistance = (TenTailsFirstFormEntity.this.isThirdForm() ? 8 : 12) * SIZE_MULTIPLIER;
                if (TenTailsFirstFormEntity.this.m_20280_(target) <= stopDistance * stopDistance) {
                    this.m_8041_();
                } else {
                    // Close in on the target directly instead of pathfinding while in third form
                    double previousStopDistance = 12.0D * SIZE_MULTIPLIER;
                    // Between 16.8 and 25.2 blocks the third form drops its path and steers
                    // straight at the target through the move control, but only with line of sight
                    // from m_142582_; without it the goal stops.
                    if (TenTailsFirstFormEntity.this.isThirdForm() && TenTailsFirstFormEntity.this.m_20280_(target) <= previousStopDistance * previousStopDistance) {
                        TenTailsFirstFormEntity.this.m_21573_().m_26573_();
                        if (TenTailsFirstFormEntity.this.m_142582_(target)) {
                            TenTailsFirstFormEntity.this.m_21566_().m_6849_(target.m_20185_(), TenTailsFirstFormEntity.this.m_20186_(), target.m_20189_(), 1.0D);
                        } else {
                            this.m_8041_();
                        }
                    } else if (TenTailsFirstFormEntity.this.f_19797_ % 10 == 0) {
                        TenTailsFirstFormEntity.this.m_21573_().m_5624_(target, 1.0D);
                    }
                }
            }

            @Override
            public void m_8041_() {
                TenTailsFirstFormEntity.this.m_21573_().m_26573_();
                // When the move control is still active, it is given the boss's own position at
                // speed 0 so leftover steering does not carry it on.
                if (TenTailsFirstFormEntity.this.m_21566_().m_24995_()) {
                    TenTailsFirstFormEntity.this.m_21566_().m_6849_(TenTailsFirstFormEntity.this.m_20185_(), TenTailsFirstFormEntity.this.m_20186_(), TenTailsFirstFormEntity.this.m_20189_(), 0.0D);
                }
            }
        });
        this.f_21345_.m_25352_(2, new LookAtPlayerGoal(this, Player.class, (float) (32.0D * SIZE_MULTIPLIER)));
        this.f_21345_.m_25352_(3, new RandomLookAroundGoal(this));
        // Players are searched first; any other living entity is a fallback, and both use the same
        // attack test.
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, this::m_6779_));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 20, true, false, this::m_6779_));
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("TenTailsCombatPhase", this.getCombatPhase().name());
        tag.m_128379_("TenTailsSecondForm", this.isSecondForm());
        tag.m_128359_("TenTailsPhysicalForm", this.getPhysicalForm().name());
        tag.m_128405_("TenTailsAbsorbedChakra", this.getAbsorbedChakra());
        tag.m_128350_("TenTailsCollisionHeight", this.f_19804_.m_135370_(COLLISION_HEIGHT));
        tag.m_128365_("TenTailsCombat", this.combat.save());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // The phase is restored before the inherited load so any health set during it meets the
        // right phase, while the restoring flag keeps the setter from clamping or incapacitating.
        this.restoringCombatData = true;
        this.f_19804_.m_135381_(COMBAT_PHASE, TenTailsCombatPhase.load(tag.m_128461_("TenTailsCombatPhase")).ordinal());
        try {
            super.m_7378_(tag);
        } finally {
            this.restoringCombatData = false;
        }
        this.m_21051_(Attributes.f_22276_).m_22100_(1024.0D);
        this.m_21051_(Attributes.f_22278_).m_22100_(1.0D);
        this.m_21051_(Attributes.f_22279_).m_22100_(0.14D);
        this.m_21051_(Attributes.f_22284_).m_22100_(20.0D);
        this.m_21051_(Attributes.f_22281_).m_22100_(40.0D);
        this.m_21051_(Attributes.f_22277_).m_22100_(32.0D * SIZE_MULTIPLIER);
        this.f_19804_.m_135381_(COLLISION_HEIGHT, HEIGHT);
        this.f_19804_.m_135381_(COLLISION_WIDTH, WIDTH);
        // Form is reset to FIRST because enterSecondForm returns early on an advanced form; the
        // size is then rebuilt by re-entering each form with fresh space checks.
        this.f_19804_.m_135381_(PHYSICAL_FORM, TenTailsForm.FIRST.ordinal());
        TenTailsForm form = tag.m_128441_("TenTailsPhysicalForm")
                ? TenTailsForm.load(tag.m_128461_("TenTailsPhysicalForm"))
                : tag.m_128471_("TenTailsSecondForm") ? TenTailsForm.SECOND : TenTailsForm.FIRST;
        // Both advanced forms go through enterSecondForm first, and a third form then replaces the
        // size with its own checked box.
        if (form != TenTailsForm.FIRST) {
            this.enterSecondForm();
        }
        if (form == TenTailsForm.THIRD) {
            this.enterThirdForm();
        }
        int capacity = (int) Math.ceil(1000.0D);
        this.f_19804_.m_135381_(ABSORBED_CHAKRA, Mth.m_14045_(tag.m_128451_("TenTailsAbsorbedChakra"), 0, capacity));
        this.combat.load(tag.m_128469_("TenTailsCombat"));
        // A saved non-positive health means the boss was at zero when saved; the setter kept it at
        // 1 during restore, so incapacitation is applied here.
        if (tag.m_128441_("Health") && tag.m_128457_("Health") <= 0.0F && !this.isIncapacitated()) {
            this.combat.incapacitate();
        }
        this.f_20919_ = 0;
        // Repairs a form that lags the saved phase: an incapacitated boss takes the form at once,
        // otherwise the matching transformation action is started.
        if (!this.hasAdvancedForm() && this.getCombatPhase() != TenTailsCombatPhase.AWAKENING) {
            if (this.isIncapacitated()) this.enterSecondForm();
            else this.combat.beginTransformation();
        }
        // The transforming check stops a third transformation from replacing the second one just
        // started above; updateCombatPhase later waits for that transformation too.
        if (!this.isThirdForm() && this.getCombatPhase().ordinal() >= TenTailsCombatPhase.CHAKRA_DEVOURER.ordinal() && !this.isTransforming()) {
            if (this.isIncapacitated()) this.enterThirdForm();
            else this.combat.beginThirdTransformation();
        }
        this.updateCombatPhase();
        this.updateAbsorptionBar();
        this.bossEvent.m_6456_(this.m_5446_());
        this.m_21557_(false);
    }
}
