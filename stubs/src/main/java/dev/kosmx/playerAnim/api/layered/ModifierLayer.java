// Stand-in for PlayerAnimator 1.0.2 (Forge 1.20.1): dev.kosmx.playerAnim.api.layered.ModifierLayer, as the mod uses it. Not the real class.
// A layer holding one animation, set and replaced by the mod.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.util.Vec3f;

/**
 * Unlike PlayerAnimator's ModifierLayer, this one keeps no list of modifiers and cannot fade
 * between animations: every call goes straight to the held animation.
 */
public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private T animation;

    public ModifierLayer(T animation) { this.animation = animation; }

    public ModifierLayer() { this(null); }

    public T getAnimation() { return animation; }

    public void setAnimation(T animation) { this.animation = animation; }

    @Override public void tick() { if (animation != null) animation.tick(); }

    @Override public boolean isActive() { return animation != null && animation.isActive(); }

    @Override public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        return animation == null ? value0 : animation.get3DTransform(modelName, type, tickDelta, value0);
    }

    @Override public void setupAnim(float tickDelta) { if (animation != null) animation.setupAnim(tickDelta); }

    @Override public FirstPersonMode getFirstPersonMode(float tickDelta) { return animation != null ? animation.getFirstPersonMode(tickDelta) : FirstPersonMode.NONE; }

    @Override public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
        return animation != null ? animation.getFirstPersonConfiguration(tickDelta) : IAnimation.super.getFirstPersonConfiguration(tickDelta);
    }
}
