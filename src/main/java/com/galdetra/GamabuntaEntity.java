/*
 * Giant summoned toad animated with GeckoLib. Server-side hooks trigger one-shot animations by
 * controller name and animation name: a slash when a melee hit lands and a hop when a new hop
 * starts. The idle and oil controllers instead choose their animation every frame.
 */
package com.galdetra;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class GamabuntaEntity extends SummonedToadEntity implements GeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.gamabunta.idle");
    private static final RawAnimation OIL = RawAnimation.begin().thenPlay("animation.gamabunta.oil");
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public GamabuntaEntity(EntityType<? extends GamabuntaEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isGiant() {
        return true;
    }


    @Override
    public boolean m_7327_(Entity target) {
        boolean hurt = super.m_7327_(target);
        if (hurt && !m_9236_().f_46443_) {
            triggerAnim("sword", "slash");
            m_5496_(SoundEvents.f_12317_, 1.5F, 0.65F);
        }
        return hurt;
    }

    @Override
    public void m_8119_() {
        // Captured before the superclass tick updates hopTicks, so the comparison sees this tick's
        // change.
        int previousHopTicks = hopTicks;
        super.m_8119_();
        // Client side and removed entities trigger nothing.
        if (m_9236_().f_46443_ || m_213877_()) return;
        // A rise in the hop counter means a new hop started this tick
        if (hopTicks > previousHopTicks) triggerAnim("hop", "hop");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "idle", 4, state ->
                state.setAndContinue(IDLE)));
        controllers.add(new AnimationController<>(this, "hop", 0, state -> PlayState.STOP)
                .triggerableAnim("hop", RawAnimation.begin().thenPlay("animation.gamabunta.hop")));
        // Oil plays while oilTicks is positive. Resetting on stop makes the next oil period start
        // the animation from the beginning.
        controllers.add(new AnimationController<>(this, "oil", 2, state -> {
            if (oilTicks > 0) return state.setAndContinue(OIL);
            state.getController().forceAnimationReset();
            return PlayState.STOP;
        }));
        controllers.add(new AnimationController<>(this, "sword", 0, state -> PlayState.STOP)
                .triggerableAnim("slash", RawAnimation.begin().thenPlay("animation.gamabunta.slash")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return animationCache; }
}
