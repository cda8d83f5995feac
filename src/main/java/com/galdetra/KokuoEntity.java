/*
 * Runs a boss monster that chases and melees players, keeps a boss bar in step with its state, and
 * offers a steam burst that damages and knocks back nearby enemies in line of sight. Each server
 * AI step refreshes the bar's progress and reads whether a bomb charge is underway; while that
 * charge lasts the melee goal will neither start nor continue. Players join the bar when they
 * begin seeing the entity and leave it when they stop, and the bar's title follows renames and
 * loaded data. Two GeckoLib controllers split looping movement from one-shot triggered actions.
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
import net.minecraft.world.entity.Entity;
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
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Kokuō boss: a large melee attacker with a boss bar and a boiling-steam burst that pauses
 *  its melee while charging. */
public final class KokuoEntity extends Monster implements GeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.kokuo.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.kokuo.walk");
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Its title is replaced by the display name on rename and after loading, so a custom name
     * shows on the bar.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(Component.m_237115_("entity.galdetra.kokuo"),
            BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.PROGRESS);
    private int bombCooldown = 80;
    private int bombCharge;
    private int boilCooldown = 40;
    private int boilCharge;

    public KokuoEntity(EntityType<? extends KokuoEntity> type, Level level) {
        super(type, level);
        f_21364_ = 100;
        m_274367_(1.5F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 500.0D)
                .m_22268_(Attributes.f_22281_, 20.0D)
                .m_22268_(Attributes.f_22282_, 2.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.32D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22284_, 12.0D);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        // Overriding both the start and the continue checks makes a swing already in progress stop
        // as soon as a charge begins, not only blocking new ones.
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, true) {
            @Override public boolean m_8036_() {
                return bombCharge == 0 && boilCharge == 0 && super.m_8036_();
            }

            @Override public boolean m_8045_() {
                return bombCharge == 0 && boilCharge == 0 && super.m_8045_();
            }
        });
        f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.8D));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Targeting goals sit in the second selector, so retaliation at priority 1 outranks the
        // plain nearest-player hunt at priority 2.
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override protected void m_8024_() {
        super.m_8024_();
        // Progress is a fraction of the two values, so 250 of 500 shows a half-full bar; it is
        // recomputed every step rather than on damage alone.
        bossEvent.m_142711_(m_21223_() / m_21233_());
        // Charge state is mirrored as 0 or 1 each step, and the melee goal reads it to pause
        // attacks.
        bombCharge = NpcJutsuCasting.chargingBomb(this) ? 1 : 0;
    }

    void releaseBoilingSteam() {
        // Only a server level may deal damage or broadcast particles, so the client side does
        // nothing.
        if (!(m_9236_() instanceof ServerLevel level)) return;
        // The burst centre is three blocks above the feet, roughly at body height for this large
        // model, and is both the visual origin and the start of every line-of-sight ray.
        Vec3 c = m_20182_().m_82520_(0, 3, 0);
        JutsuVisuals.send(this, JutsuVisuals.Shape.RING, c, c, 15136767, 10.0D, 16);
        level.m_8767_(ParticleTypes.f_123796_, c.f_82479_, c.f_82480_, c.f_82481_, 160, 4, 2, 4, 0.18D);
        m_5496_(SoundEvents.f_11937_, 5, .5f);
        // The box query is a cube reaching 10 blocks out; only targets the shared enemy rule
        // accepts are returned.
        for (LivingEntity victim : level.m_6443_(LivingEntity.class,
                m_20191_().m_82400_(10), e -> CanonJutsuEvents.enemy(this, e))) {
            // Comparing against 100 as a squared distance trims the cube's corners, leaving a
            // 10-block sphere.
            if (m_20280_(victim) > 100) continue;
            // A MISS means no solid block lies between the burst centre and the target's centre,
            // so walls shield targets; fluids are ignored.
            if (level.m_45547_(new ClipContext(c, victim.m_20191_().m_82399_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS
                    && victim.m_6469_(m_269291_().m_269333_(this), 24)) {
                // Knockback needs the damage to land; the horizontal push points from the boss to
                // the victim, normalised and scaled to 2.2, with a fixed 0.6 lift, e.g. a victim
                // due east goes (2.2, 0.6, 0).
                Vec3 push = victim.m_20182_().m_82546_(m_20182_()).m_82541_().m_82490_(2.2D);
                victim.m_5997_(push.f_82479_, 0.6D, push.f_82481_);
                // Marks the victim's motion as changed so the new velocity reaches clients.
                victim.f_19864_ = true;
            }
        }
    }

    @Override public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // The attack animation plays only for landed hits and is triggered from the server, which
        // sends it on to watching clients.
        if (hit && !m_9236_().f_46443_) triggerAnim("actions", "attack");
        return hit;
    }

    /**
     * The parent box grows by 11 blocks on every side.
     */
    @Override public AABB m_6921_() { return super.m_6921_().m_82400_(11); }

    /**
     * False for every distance, so distance alone never qualifies this boss for removal.
     */
    @Override public boolean m_6785_(double distance) { return false; }

    @Override public void m_6457_(ServerPlayer player) { super.m_6457_(player);
        // Players see the bar only while they are tracking the entity; the removal below keeps the
        // bar's player set balanced.
        bossEvent.m_6543_(player);
    }

    @Override public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        bossEvent.m_6539_(player);
    }

    @Override public void m_6593_(Component name) {
        super.m_6593_(name);
        bossEvent.m_6456_(m_5446_());
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        bossEvent.m_6456_(m_5446_());
    }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Movement blends between walk and idle over 4 ticks and never stops looping.
        controllers.add(new AnimationController<>(this, "movement", 4,
                state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        // This controller returns STOP by default, so it plays nothing until one of its named
        // animations is triggered.
        controllers.add(new AnimationController<>(this, "actions", 0, state -> PlayState.STOP)
                .triggerableAnim("attack", RawAnimation.begin().thenPlay("animation.kokuo.attack"))
                .triggerableAnim("charge", RawAnimation.begin().thenPlay("animation.kokuo.charge"))
                .triggerableAnim("steam", RawAnimation.begin().thenPlay("animation.kokuo.steam")));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return animationCache; }
}
