/*
 * Gives a SummonedSnakeEntity subclass a widened m_6921_ box and GeckoLib animations. Movement
 * blends between slither and idle over 5 ticks, the tongue loops continuously, and each attack
 * that the parent reports as landing, when f_46443_ is false, triggers a one-shot bite.
 */
package com.galdetra;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class MandaEntity extends SummonedSnakeEntity implements GeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.manda.idle");
    private static final RawAnimation SLITHER = RawAnimation.begin().thenLoop("animation.manda.slither");
    private static final RawAnimation TONGUE = RawAnimation.begin().thenLoop("animation.manda.tongue");

    /**
     * Built from this in the field initializer; GeckoLib keeps this instance's animation state
     * here.
     */
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public MandaEntity(EntityType<? extends MandaEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Grows the base box by the giant tail size plus 4 when giant, otherwise by 3.
     */
    @Override
    public AABB m_6921_() {
        return m_20191_().m_82400_(isGiant() ? GiantSummonSize.MANDA_TAIL + 4.0F : 3.0D);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The bite plays only when the parent reports a hit.
        boolean hurt = super.m_7327_(target);
        if (hurt && !m_9236_().f_46443_) {
            triggerAnim("bite", "bite");
        }
        return hurt;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "movement", 5, state -> state.setAndContinue(
            state.isMoving() ? SLITHER : IDLE)));
        controllers.add(new AnimationController<>(this, "tongue", 0, state -> state.setAndContinue(TONGUE)));
        // Its handler always returns STOP, so this controller plays nothing until triggerAnim
        // names bite.
        controllers.add(new AnimationController<>(this, "bite", 0, state -> PlayState.STOP)
            .triggerableAnim("bite", RawAnimation.begin().thenPlay("animation.manda.bite")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }
}
