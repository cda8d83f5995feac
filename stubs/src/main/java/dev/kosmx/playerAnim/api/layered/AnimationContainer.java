// Stand-in for PlayerAnimator 1.0.2 (Forge 1.20.1): dev.kosmx.playerAnim.api.layered.AnimationContainer, as the mod uses it. Not the real class.
// Holds one animation (or none) and passes everything through to it.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class AnimationContainer<T extends IAnimation> implements IAnimation {
    protected T anim;

    public AnimationContainer(T anim) { this.anim = anim; }

    public AnimationContainer() { this(null); }

    public void setAnim(T anim) { this.anim = anim; }

    public T getAnim() { return anim; }

    @Override public boolean isActive() { return anim != null && anim.isActive(); }

    @Override public void tick() { if (anim != null) anim.tick(); }

    @Override public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        return anim == null ? value0 : anim.get3DTransform(modelName, type, tickDelta, value0);
    }

    @Override public void setupAnim(float tickDelta) { if (anim != null) anim.setupAnim(tickDelta); }

    @Override public FirstPersonMode getFirstPersonMode(float tickDelta) { return anim != null ? anim.getFirstPersonMode(tickDelta) : FirstPersonMode.NONE; }

    @Override public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
        return anim != null ? anim.getFirstPersonConfiguration(tickDelta) : IAnimation.super.getFirstPersonConfiguration(tickDelta);
    }
}
