/*
 * A 500-health boss monster with a boss bar, GeckoLib idle and walk animations, and a melee attack
 * that pauses while a bomb is charging. Each m_8024_ call sets the bar progress from health and
 * refreshes bombCharge from NpcJutsuCasting.chargingBomb. The melee goal reads bombCharge, so it
 * neither starts nor continues during a charge. Players passed to m_6457_ and m_6452_ are handed
 * on to the bar, and the bar title follows m_5446_ after a rename or loading from tags.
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

public final class ShukakuEntity extends Monster implements GeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.shukaku.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.shukaku.walk");
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Titled with the entity.galdetra.shukaku translation key until m_6593_ or m_7378_ replace the
     * title with m_5446_.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(
            Component.m_237115_("entity.galdetra.shukaku"), BossEvent.BossBarColor.YELLOW,
            BossEvent.BossBarOverlay.PROGRESS);
    private int bombCooldown = 80;
    /**
     * Flag stored as an int: 1 while chargingBomb reports a charge, otherwise 0, and rewritten on
     * every m_8024_ call.
     */
    private int bombCharge;

    public ShukakuEntity(EntityType<? extends ShukakuEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 100;
        m_274367_(1.5F);
    }

    /**
     * Attribute builder for this entity type; each of the seven entries overrides a value from the
     * Monster base set.
     */
    public static AttributeSupplier.Builder createAttributes() {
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
        f_21345_.m_25352_(0, new FloatGoal(this));
        // Gating both the start check and the continue check means an attack already running is
        // dropped at its next check once a charge begins.
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, true) {
            @Override public boolean m_8036_() { return bombCharge == 0 && super.m_8036_(); }
            @Override public boolean m_8045_() { return bombCharge == 0 && super.m_8045_(); }
        });
        f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.8));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Retaliating against whatever hurt it has priority 1, ahead of the nearest-player target
        // at priority 2.
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Progress is the ratio of m_21223_ to m_21233_; for example, 250 out of 500 gives 0.5.
        bossEvent.m_142711_(m_21223_() / m_21233_());
        bombCharge = NpcJutsuCasting.chargingBomb(this) ? 1 : 0;
    }

    @Override
    public boolean m_6785_(double distanceSquared) {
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
        // Keeps the bar title in step with the displayed name after a rename.
        bossEvent.m_6456_(m_5446_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Reapplies the title after loading, since a saved custom name is read in super.m_7378_.
        bossEvent.m_6456_(m_5446_());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single movement controller with a 4-tick transition that switches between WALK and
        // IDLE by state.isMoving.
        controllers.add(new AnimationController<>(this, "movement", 4,
                state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }
}
