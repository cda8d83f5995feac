// Stand-in for PlayerAnimator 1.0.2 (Forge 1.20.1): dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer, as the mod uses it. Not the real class.
// Plays a KeyframeAnimation tick by tick; looped ones go back to returnToTick after endTick.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;
    private int currentTick;
    private boolean isRunning = true;
    private FirstPersonMode firstPersonMode = FirstPersonMode.NONE;
    private FirstPersonConfiguration firstPersonConfiguration = new FirstPersonConfiguration();

    public KeyframeAnimationPlayer(KeyframeAnimation animation, int t) { this.data = animation; this.currentTick = t; }

    public KeyframeAnimationPlayer(KeyframeAnimation animation) { this(animation, 0); }

    public KeyframeAnimation getData() { return data; }

    public int getTick() { return currentTick; }

    public void stop() { isRunning = false; }

    @Override public void tick() {
        if (!isRunning) return;
        currentTick++;
        if (data.isInfinite && currentTick > data.endTick) currentTick = data.returnToTick;
        if (!data.isInfinite && currentTick >= data.stopTick) isRunning = false;
    }

    @Override public boolean isActive() { return isRunning && (data.isInfinite || currentTick < data.stopTick); }

    @Override public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        KeyframeAnimation.StateCollection part = data.getPart(modelName);
        if (part == null) return value0;
        float time = currentTick + tickDelta;
        return switch (type) {
            case POSITION -> new Vec3f(part.x.sample(time, value0.getX(), data), part.y.sample(time, value0.getY(), data), part.z.sample(time, value0.getZ(), data));
            case ROTATION -> new Vec3f(part.pitch.sample(time, value0.getX(), data), part.yaw.sample(time, value0.getY(), data), part.roll.sample(time, value0.getZ(), data));
            case BEND -> new Vec3f(part.bendDirection.sample(time, value0.getX(), data), part.bend.sample(time, value0.getY(), data), value0.getZ());
            default -> value0;
        };
    }

    public KeyframeAnimationPlayer setFirstPersonMode(FirstPersonMode mode) { firstPersonMode = mode; return this; }

    @Override public FirstPersonMode getFirstPersonMode(float tickDelta) { return firstPersonMode; }

    public KeyframeAnimationPlayer setFirstPersonConfiguration(FirstPersonConfiguration configuration) { firstPersonConfiguration = configuration; return this; }

    @Override public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) { return firstPersonConfiguration; }
}
