// Stand-in for GeckoLib 4 (1.20.1): software.bernie.geckolib.animatable.GeoEntity, as the mod uses it. Not the real class.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoEntity extends GeoAnimatable {
    /** Plays a registered triggerable animation on the named controller of this entity's instance. */
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(((net.minecraft.world.entity.Entity) this).m_19879_())
                .tryTriggerAnimation(controllerName, animName);
    }
}
