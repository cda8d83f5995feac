// Stand-in for PlayerAnimator 1.0.2 (Forge 1.20.1): dev.kosmx.playerAnim.api.layered.modifier.MirrorModifier, as the mod uses it. Not the real class.
// While enabled, plays the wrapped animation mirrored: the left and right arms, legs and items swap,
// and the X position, yaw and roll change sign.
package dev.kosmx.playerAnim.api.layered.modifier;

import java.util.Map;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.AnimationContainer;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class MirrorModifier extends AnimationContainer<IAnimation> {
    private static final Map<String, String> MIRRORED_PARTS = Map.of("leftArm", "rightArm", "rightArm", "leftArm",
            "leftLeg", "rightLeg", "rightLeg", "leftLeg", "leftItem", "rightItem", "rightItem", "leftItem");
    private boolean enabled = true;

    public MirrorModifier() {}

    public MirrorModifier(boolean enabled) { this.enabled = enabled; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    @Override public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        if (!isEnabled()) return super.get3DTransform(modelName, type, tickDelta, value0);
        String mirrored = MIRRORED_PARTS.getOrDefault(modelName, modelName);
        return mirror(super.get3DTransform(mirrored, type, tickDelta, mirror(value0, type)), type);
    }

    private static Vec3f mirror(Vec3f value, TransformType type) {
        return switch (type) {
            case POSITION -> new Vec3f(-value.getX(), value.getY(), value.getZ());
            case ROTATION -> new Vec3f(value.getX(), -value.getY(), -value.getZ());
            case BEND -> new Vec3f(-value.getX(), value.getY(), value.getZ());
            default -> value;
        };
    }
}
