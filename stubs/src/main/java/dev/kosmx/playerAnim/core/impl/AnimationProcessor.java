// Stand-in for PlayerAnimator 1.0.2 (Forge 1.20.1): dev.kosmx.playerAnim.core.impl.AnimationProcessor, as the mod uses it. Not the real class.
// Reads an animation at the frame's tick delta.
package dev.kosmx.playerAnim.core.impl;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class AnimationProcessor {
    private final IAnimation animation;
    private float tickDelta;

    public AnimationProcessor(IAnimation animation) { this.animation = animation; }

    public void tick() { animation.tick(); }

    public boolean isActive() { return animation.isActive(); }

    public Vec3f get3DTransform(String modelName, TransformType type, Vec3f value0) {
        return animation.get3DTransform(modelName, type, tickDelta, value0);
    }

    public void setTickDelta(float tickDelta) {
        this.tickDelta = tickDelta;
        animation.setupAnim(tickDelta);
    }

    public float getTickDelta() { return tickDelta; }

    public FirstPersonMode getFirstPersonMode() { return animation.getFirstPersonMode(tickDelta); }

    public FirstPersonConfiguration getFirstPersonConfiguration() { return animation.getFirstPersonConfiguration(tickDelta); }

    /** The part's bend as (axis, angle). */
    public Pair<Float, Float> getBend(String modelName) {
        Vec3f bend = get3DTransform(modelName, TransformType.BEND, Vec3f.ZERO);
        return new Pair<>(bend.getX(), bend.getY());
    }
}
