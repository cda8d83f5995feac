/*
 * Boss monster animated through GeckoLib, with a boss bar and a timed slime field. Each call to
 * m_8024_ sets the bar's progress from a health ratio and copies NpcJutsuCasting's bomb-charging
 * state into bombCharge, which the melee goal reads to stand down. createSlimeField arms a field
 * at a point, and each later call to tickSlimeField advances it one step until its counter runs
 * out. The bar's player set follows the two ServerPlayer callbacks, and its name is refreshed
 * after renames and after loading from a tag.
 */
package com.galdetra;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Boss mob with a boss bar and a slowing slime field. */
public final class SaikenEntity extends Monster implements GeoEntity {
    /**
     * Both clips loop; the movement controller switches between them.
     */
    private static final RawAnimation IDLE = RawAnimation.begin()
            .thenLoop("animation.saiken.idle");
    private static final RawAnimation WALK = RawAnimation.begin()
            .thenLoop("animation.saiken.walk");
    private final AnimatableInstanceCache animationCache =
            GeckoLibUtil.createInstanceCache(this);
    /**
     * Progress and name are not fixed here: m_8024_ rewrites the progress, and m_6593_ and m_7378_
     * rewrite the name.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(
            Component.m_237115_("entity.galdetra.saiken"),
            BossEvent.BossBarColor.GREEN,
            BossEvent.BossBarOverlay.PROGRESS
    );
    private int bombCooldown = 80;
    /**
     * Holds 1 while NpcJutsuCasting.chargingBomb reports true and 0 otherwise, so it is never
     * stale by more than one m_8024_ call.
     */
    private int bombCharge;
    private int slimeCooldown = 40;
    /**
     * A null slimeCenter means no field is active; slimeTicks counts the field's remaining steps.
     */
    private Vec3 slimeCenter;
    private int slimeTicks;

    public SaikenEntity(EntityType<? extends SaikenEntity> type, Level level) {
        super(type, level);
        f_21364_ = 100;
        m_274367_(1.5F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Seven attribute overrides are layered on the builder from Monster.m_33035_().
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 500.0)
                .m_22268_(Attributes.f_22281_, 20.0)
                .m_22268_(Attributes.f_22282_, 2.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22279_, 0.22)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22284_, 12.0);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        // Both overridden checks require bombCharge == 0, so the melee goal neither starts nor
        // keeps running while a bomb is charging.
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, true) {
            @Override public boolean m_8036_() { return bombCharge == 0 && super.m_8036_(); }
            @Override public boolean m_8045_() { return bombCharge == 0 && super.m_8045_(); }
        });
        f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.8));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 24F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Recomputed on every call, so the bar tracks damage and healing without any separate
        // hook; for example, 250 over 500 shows a half-full bar.
        bossEvent.m_142711_(m_21223_() / m_21233_());
        // Refreshed after super so that the goals on their next check see this step's bomb state.
        bombCharge = NpcJutsuCasting.chargingBomb(this) ? 1 : 0;
    }

    /**
     * Calling this while a field is active moves the field to the new center and restarts the full
     * 120-step count.
     */
    void createSlimeField(Vec3 center) {
        slimeCenter = center;
        slimeTicks = 120;
        m_5496_(SoundEvents.f_12388_, 4.0F, 0.5F);
    }

    void tickSlimeField() {
        // Only runs on a ServerLevel with an active field, so client calls and calls after expiry
        // are no-ops.
        if (!(m_9236_() instanceof ServerLevel server) || slimeTicks <= 0 || slimeCenter == null) return;
        Vec3 c = slimeCenter;
        // Visuals are sent on every fifth step, so a full 120-step field emits them 24 times.
        if (slimeTicks % 5 == 0) {
            JutsuVisuals.send(this, JutsuVisuals.Shape.RING, c.m_82520_(0, .1, 0), c.m_82520_(0, .1, 0), 0x91D95A, 6, 6);
            server.m_8767_(ParticleTypes.f_123753_, c.f_82479_, c.f_82480_ + .15, c.f_82481_, 50, 3, .1, 3, 0);
        }
        // Candidates come from a box reaching 6 blocks each way and from 0.5 below to 2 above the
        // center, filtered by CanonJutsuEvents.enemy.
        for (LivingEntity target : server.m_6443_(LivingEntity.class,
                new AABB(c.m_82520_(-6, -.5, -6), c.m_82520_(6, 2, 6)), e -> CanonJutsuEvents.enemy(this, e))) {
            Vec3 delta = target.m_20182_().m_82546_(c);
            // 36 is six squared, so this trims the square box to a radius of 6 around the center.
            if (delta.m_165925_() > 36) continue;
            // Line of sight so the slime doesn't reach through walls.
            if (server.m_45547_(new ClipContext(c.m_82520_(0, .3, 0), target.m_20191_().m_82399_(),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) continue;
            // The 30-step effect is reapplied on every call, so it lasts while the target stays in
            // the field and fades soon after it leaves.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 2));
            // The counter is checked before the decrement: a field that starts at 120 deals 4
            // damage at 120, 100, 80, 60, 40 and 20, six hits in total.
            if (slimeTicks % 20 == 0) target.m_6469_(m_269291_().m_269333_(this), 4F);
        }
        // Clearing the center when the count reaches zero makes later calls return at the guard.
        if (--slimeTicks == 0) slimeCenter = null;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        bossEvent.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        bossEvent.m_6539_(player);
    }

    @Override
    public void m_6593_(Component name) {
        super.m_6593_(name);
        // Re-reads m_5446_() after super so the bar shows the name that was just applied.
        bossEvent.m_6456_(m_5446_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A loaded custom name reaches the bar here, since the constructor gave it only the
        // translated default.
        bossEvent.m_6456_(m_5446_());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller blends over 4 ticks and picks WALK or IDLE from whether the state reports
        // movement.
        controllers.add(new AnimationController<>(this, "movement", 4,
                state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }
}
