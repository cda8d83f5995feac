// Stand-in for PlayerAnimator: dev.kosmx.playerAnim.core.data.KeyframeAnimation, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.core.data;

public class KeyframeAnimation {
    public static class AnimationBuilder {
    }
    public static class StateCollection {
        public static class State {
        }
    }
}
