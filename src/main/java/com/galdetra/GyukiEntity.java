/*
 * Defines a GeckoLib-animated Monster boss with a purple boss bar. Each m_8024_ call first runs
 * the superclass step, then sets the bar's progress to m_21223_() divided by m_21233_(), then
 * copies NpcJutsuCasting.chargingBomb into bombCharge, which the melee goal reads so that it
 * stands down. The two player overrides hand players to the bar, and renaming or loading saved
 * data refreshes the bar title from m_5446_(). One animation controller picks a looping walk or
 * idle clip.
 */
package com.galdetra;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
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
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class GyukiEntity extends Monster implements GeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.gyuki.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.gyuki.walk");
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    private final ServerBossEvent bossEvent = new ServerBossEvent(Component.m_237115_("entity.galdetra.gyuki"), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
    private int bombCooldown = 80;
    /**
     * Holds 1 while NpcJutsuCasting reports a bomb being charged and 0 otherwise; it is rewritten
     * on every m_8024_ call, so it only reflects the latest check.
     */
    private int bombCharge;

    public GyukiEntity(EntityType<? extends GyukiEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 100;
        this.m_274367_(1.5F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from Monster.m_33035_() and overrides seven attributes with fixed values.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 500.0)
                .m_22268_(Attributes.f_22281_, 20.0)
                .m_22268_(Attributes.f_22282_, 2.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22284_, 12.0);
    }

    @Override
    protected void m_8099_() {
        // Lower priority numbers win, so FloatGoal at 0 takes precedence over the melee goal at 2
        // and the idle goals at 5 to 7.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Both the start check and the continue check also require bombCharge == 0; without the
        // second check, an attack already under way would keep running through a charge.
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, true) {
            @Override
            public boolean m_8036_() {
                return bombCharge == 0 && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return bombCharge == 0 && super.m_8045_();
            }
        });
        this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Retaliation at priority 1 outranks the nearest-player search at 2.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        this.bossEvent.m_142711_(this.m_21223_() / this.m_21233_());

        // Melee is suppressed while the bomb is being charged.
        boolean charging = NpcJutsuCasting.chargingBomb(this);
        this.bombCharge = charging ? 1 : 0;
    }

    @Override
    public boolean m_6785_(double distanceSquared) {
        // Returns false for every squared distance, whatever the argument.
        return false;
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        // Forwards the same player to the bar through m_6543_, and the override below uses
        // m_6539_, so the two calls stay paired.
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
        // Re-reads the title through m_5446_() after the superclass has applied the new name, so
        // the bar follows renames.
        this.bossEvent.m_6456_(this.m_5446_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The bar is built in its field initialiser with a fixed translation key, so its title is
        // refreshed once the superclass has read the tag.
        this.bossEvent.m_6456_(this.m_5446_());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller named movement blends over 4 ticks and, on each evaluation, plays WALK
        // while state.isMoving() is true and IDLE otherwise.
        controllers.add(new AnimationController<>(this, "movement", 4, state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }
}
