// Stand-in for PlayerAnimator: dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.api.layered;

public class KeyframeAnimationPlayer implements dev.kosmx.playerAnim.api.layered.IAnimation {
}
