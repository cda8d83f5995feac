// Stand-in for PlayerAnimator 1.0.2 (Forge 1.20.1): dev.kosmx.playerAnim.core.data.KeyframeAnimation, as the mod uses it. Not the real class.
// Keyframes per body part and axis, built with AnimationBuilder. A state samples its keyframes with
// their ease; before the first keyframe it eases from the incoming value, after endTick back to it.
package dev.kosmx.playerAnim.core.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dev.kosmx.playerAnim.core.util.Ease;

public final class KeyframeAnimation {
    public final String name;
    public final int beginTick, endTick, stopTick, returnToTick;
    public final boolean isInfinite;
    private final Map<String, StateCollection> bodyParts;

    private KeyframeAnimation(AnimationBuilder b) {
        name = b.name; beginTick = b.beginTick; endTick = b.endTick; stopTick = b.stopTick; returnToTick = b.returnTick;
        isInfinite = b.isLooped; bodyParts = b.bodyParts;
    }

    public StateCollection getPart(String partId) { return bodyParts.get(partId); }

    public Map<String, StateCollection> getBodyParts() { return bodyParts; }

    public static class AnimationBuilder {
        public String name;
        public int beginTick, endTick, stopTick, returnTick;
        public boolean isLooped;
        public final AnimationFormat format;
        private final Map<String, StateCollection> bodyParts = new LinkedHashMap<>();
        public final StateCollection head = part("head"), body = part("body"), rightArm = part("rightArm"), leftArm = part("leftArm"),
                rightLeg = part("rightLeg"), leftLeg = part("leftLeg"), torso = part("torso"), rightItem = part("rightItem"), leftItem = part("leftItem");

        public AnimationBuilder(AnimationFormat format) { this.format = format; }

        private StateCollection part(String id) { StateCollection part = new StateCollection(); bodyParts.put(id, part); return part; }

        public KeyframeAnimation build() { return new KeyframeAnimation(this); }
    }

    public static class StateCollection {
        public final State x = new State(), y = new State(), z = new State(), pitch = new State(), yaw = new State(), roll = new State(),
                bend = new State(), bendDirection = new State();

        public void fullyEnablePart(boolean always) {
            for (State state : new State[] {x, y, z, pitch, yaw, roll, bend, bendDirection})
                if (always || !state.keyFrames.isEmpty()) state.setEnabled(true);
        }

        public static class State {
            private final List<KeyFrame> keyFrames = new ArrayList<>();
            private boolean enabled;

            public record KeyFrame(int tick, float value, Ease ease) {}

            public boolean isEnabled() { return enabled; }

            public void setEnabled(boolean enabled) { this.enabled = enabled; }

            public List<KeyFrame> getKeyFrames() { return keyFrames; }

            /** Adds a keyframe in tick order; a keyframe at the same tick replaces the earlier one. */
            public boolean addKeyFrame(int tick, float value, Ease ease) {
                int i = 0;
                while (i < keyFrames.size() && keyFrames.get(i).tick() < tick) i++;
                KeyFrame frame = new KeyFrame(tick, value, ease);
                if (i < keyFrames.size() && keyFrames.get(i).tick() == tick) keyFrames.set(i, frame); else keyFrames.add(i, frame);
                return true;
            }

            public float sample(float time, float incoming, KeyframeAnimation animation) {
                if (!enabled || keyFrames.isEmpty()) return incoming;
                KeyFrame previous = null, next = null;
                for (KeyFrame frame : keyFrames) { if (frame.tick() <= time) previous = frame; else { next = frame; break; } }
                if (previous == null) return lerp(incoming, next.value(), next.ease().invoke(next.tick() <= 0 ? 1 : time / next.tick()));
                if (next != null) return lerp(previous.value(), next.value(), next.ease().invoke((time - previous.tick()) / (next.tick() - previous.tick())));
                int from = Math.max(previous.tick(), animation.endTick);
                if (animation.isInfinite || time <= from || animation.stopTick <= from) return previous.value();
                return lerp(previous.value(), incoming, Math.min(1, (time - from) / (animation.stopTick - from)));
            }

            private static float lerp(float a, float b, float f) { return a + (b - a) * f; }
        }
    }
}
