/*
 * Smaller summoned toad animated with GeckoLib. It loops an idle animation and triggers one-shot
 * hop and attack animations from server-side hooks when a hop starts or a melee hit lands.
 */
package com.galdetra;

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

public final class GamakichiEntity extends SummonedToadEntity implements GeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.gamakichi.idle");
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public GamakichiEntity(EntityType<? extends GamakichiEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hurt = super.m_7327_(target);
        // Only a successful hit on the server triggers the attack animation.
        if (hurt && !m_9236_().f_46443_) triggerAnim("attack", "attack");
        return hurt;
    }

    @Override
    public void m_8119_() {
        // Read before the superclass tick so a rise in hopTicks shows a hop that began this tick.
        int previousHopTicks = hopTicks;
        super.m_8119_();
        // A rise in the hop counter means a new hop started this tick
        if (!m_9236_().f_46443_ && !m_213877_() && hopTicks > previousHopTicks)
            triggerAnim("hop", "hop");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "idle", 4, state ->
                state.setAndContinue(IDLE)));
        controllers.add(new AnimationController<>(this, "hop", 0, state -> PlayState.STOP)
                .triggerableAnim("hop", RawAnimation.begin().thenPlay("animation.gamakichi.hop")));
        controllers.add(new AnimationController<>(this, "attack", 0, state -> PlayState.STOP)
                .triggerableAnim("attack", RawAnimation.begin().thenPlay("animation.gamakichi.attack")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return animationCache; }
}
