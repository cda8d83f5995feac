// Stand-in for PlayerAnimator: dev.kosmx.playerAnim.core.impl.AnimationProcessor, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.core.impl;

public class AnimationProcessor {
}
