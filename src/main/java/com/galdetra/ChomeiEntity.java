/*
 * A flying boss monster that chases its target, hits it in melee and shows a boss bar that follows
 * its health. Its melee goal chooses one of three approaches each tick: hold still in contact,
 * write combatDestination for m_8119_ to steer toward, or path through navigation. bombCharge is
 * refreshed from NpcJutsuCasting in m_8024_ and freezes both the goal and the steering while it is
 * nonzero. brakeFlight is the shared stop routine used whenever movement must end at once.
 */
package com.galdetra;

import java.util.EnumSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class ChomeiEntity extends Monster implements GeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.chomei.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.chomei.walk");
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Players are added to the bar in m_6457_ and removed in m_6452_. Its title is refreshed from
     * m_5446_ after a rename and after loading from a tag, so a saved custom name also shows on
     * the bar.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(
            Component.m_237115_("entity.galdetra.chomei"),
            BossEvent.BossBarColor.GREEN,
            BossEvent.BossBarOverlay.PROGRESS
    );

    private int bombCooldown = 80;
    /**
     * Either 1 or 0, rewritten on every m_8024_ call. While it is 1, the attack goal brakes and
     * returns before its melee check, and the steering in m_8119_ is skipped.
     */
    private int bombCharge;
    /**
     * A point half a block above the target. It is written only by the attack goal's
     * sighted-but-not-touching branch and read by m_8119_. The goal clears it at the start of each
     * of its ticks, so it lasts only as long as that branch keeps setting it again.
     */
    private Vec3 combatDestination;

    public ChomeiEntity(EntityType<? extends ChomeiEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 100;
        this.m_20242_(true);
        this.f_21342_ = new FlyingMoveControl(this, 20, true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 500.0D)
                .m_22268_(Attributes.f_22281_, 20.0D)
                .m_22268_(Attributes.f_22282_, 2.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22280_, 0.3D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22284_, 12.0D);
    }

    @Override
    protected void m_8099_() {
        // The melee goal at priority 2 claims MOVE and LOOK, so lower-priority goals that need
        // either flag cannot run beside it while it is active.
        this.f_21345_.m_25352_(2, new Goal() {
            // Counts down once per goal tick and is reset to 20 after each hit. Example: after a
            // hit it goes 20, 19, …, 1, reaches 0 on the 20th tick and can hit again in that same
            // tick, so there is at most one hit every 20 ticks.
            private int attackCooldown;

            {
                this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
            }

            @Override
            public boolean m_8036_() {
                return ChomeiEntity.this.m_5448_() != null && ChomeiEntity.this.m_5448_().m_6084_();
            }

            @Override
            public void m_8041_() {
                // When the goal stops, brakeFlight drops any leftover destination so m_8119_ does
                // not keep steering toward a target that is gone.
                ChomeiEntity.this.brakeFlight();
            }

            @Override
            public void m_8037_() {
                LivingEntity target = ChomeiEntity.this.m_5448_();
                if (target == null) {
                    return;
                }
                // Cleared first, so a stale point is not steered toward when this tick takes the
                // contact branch, the path branch or the charging branch.
                ChomeiEntity.this.combatDestination = null;
                if (attackCooldown > 0) {
                    attackCooldown--;
                }
                ChomeiEntity.this.m_21563_().m_24960_(target, 30.0F, 30.0F);
                // Returning here also skips the hit check below, so no melee happens while a bomb
                // charges.
                if (ChomeiEntity.this.bombCharge > 0) {
                    ChomeiEntity.this.brakeFlight();
                    return;
                }
                boolean contactRange = ChomeiEntity.this.m_20191_()
                        .m_82400_(1.0D).m_82381_(target.m_20191_());
                // Both contact and sight are needed before it holds still. In contact but without
                // sight, it falls through to the pathing branch.
                boolean canHitDirect = contactRange && ChomeiEntity.this.m_142582_(target);
                if (canHitDirect) {
                    ChomeiEntity.this.brakeFlight();
                } else if (ChomeiEntity.this.m_142582_(target)) {
                    ChomeiEntity.this.m_21573_().m_26573_();
                    ChomeiEntity.this.combatDestination = target.m_20182_().m_82520_(0.0D, 0.5D, 0.0D);
                    ChomeiEntity.this.m_21566_().m_6849_(ChomeiEntity.this.m_20185_(), ChomeiEntity.this.m_20186_(), ChomeiEntity.this.m_20189_(), 0.0D);
                    ChomeiEntity.this.m_7910_(0.0F);
                    ChomeiEntity.this.m_21570_(0.0F);
                    ChomeiEntity.this.m_21567_(0.0F);
                    ChomeiEntity.this.m_21564_(0.0F);
                } else if (!ChomeiEntity.this.m_21573_()
                        .m_26519_(target.m_20185_(), target.m_20186_() + 0.5D, target.m_20189_(), 1.0D)) {
                    ChomeiEntity.this.brakeFlight();
                }
                // Contact is tested again instead of reusing canHitDirect. The hit needs contact,
                // sight and a cooldown of exactly 0.
                if (ChomeiEntity.this.m_20191_().m_82400_(1.0D).m_82381_(target.m_20191_())
                        && attackCooldown == 0 && ChomeiEntity.this.m_142582_(target)) {
                    ChomeiEntity.this.m_7327_(target);
                    attackCooldown = 20;
                }
            }
        });
        // Both the start check and the continue check require no target, so wandering ends as soon
        // as a target is picked.
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomFlyingGoal(this, 0.8D) {
            @Override
            public boolean m_8036_() {
                return ChomeiEntity.this.m_5448_() == null && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return ChomeiEntity.this.m_5448_() == null && super.m_8045_();
            }
        });
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Retaliation at priority 1 outranks picking the nearest player at priority 2.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // The progress is health divided by maximum health. For example, 250 of 500 gives 0.5.
        this.bossEvent.m_142711_(this.m_21223_() / this.m_21233_());
        this.bombCharge = NpcJutsuCasting.chargingBomb(this) ? 1 : 0;
    }

    /**
     * Clears the destination, stops the path, sets the move target to the current position at
     * speed 0 and zeroes four movement inputs. It then keeps 20% of the velocity, so a speed of
     * 0.5 drops to 0.1 and the entity stops within a few ticks instead of coasting.
     */
    private void brakeFlight() {
        this.combatDestination = null;
        this.m_21573_().m_26573_();
        this.m_21566_().m_6849_(this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0D);
        this.m_7910_(0.0F);
        this.m_21570_(0.0F);
        this.m_21567_(0.0F);
        this.m_21564_(0.0F);
        this.m_20256_(this.m_20184_().m_82490_(0.2D));
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        navigation.m_7008_(true);
        return navigation;
    }

    @Override
    public void m_8119_() {
        // Set again on every tick, before super runs.
        this.m_20242_(true);
        super.m_8119_();
        // Steering happens only on the server, only with a destination and a live target, and only
        // when no bomb is charging.
        if (!this.m_9236_().f_46443_ && !this.m_21525_() && this.combatDestination != null
                && this.m_5448_() != null && this.m_5448_().m_6084_() && this.bombCharge == 0) {
            // Steer toward the combat destination, at most 0.45 blocks per tick, blended with the current motion.
            Vec3 step = this.combatDestination.m_82546_(this.m_20182_());
            // Example: with the destination 3 blocks away, the step length is min(0.45, 3) = 0.45.
            // When it is 0.2 away, the step is 0.2, so the entity does not overshoot.
            Vec3 target = step.m_82541_().m_82490_(Math.min(0.45D, step.m_82553_()));
            // New motion is 35% of the old motion plus 65% of the step. Starting from rest, a 0.45
            // step gives 0.2925 toward the destination.
            this.m_20256_(this.m_20184_().m_82490_(0.35D).m_82549_(target.m_82490_(0.65D)));
        }
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Ignores all three arguments and always returns false.
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        // Returns false for every distance.
        return false;
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        this.bossEvent.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        this.bossEvent.m_6539_(player);
    }

    @Override
    public void m_6593_(Component name) {
        super.m_6593_(name);
        this.bossEvent.m_6456_(this.m_5446_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.bossEvent.m_6456_(this.m_5446_());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller with a 4-tick transition. It loops WALK while the state reports
        // movement and IDLE otherwise.
        controllers.add(new AnimationController<>(this, "movement", 4, state ->
                state.setAndContinue(state.isMoving() ? WALK : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }
}
