// Stand-in for PlayerAnimator: dev.kosmx.playerAnim.impl.animation.AnimationApplier, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.impl.animation;

public class AnimationApplier {
}
