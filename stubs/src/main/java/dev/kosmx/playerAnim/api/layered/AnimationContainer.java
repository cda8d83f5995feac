// Stand-in for PlayerAnimator: dev.kosmx.playerAnim.api.layered.AnimationContainer, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.api.layered;

public class AnimationContainer<T extends dev.kosmx.playerAnim.api.layered.IAnimation> implements dev.kosmx.playerAnim.api.layered.IAnimation {
}
