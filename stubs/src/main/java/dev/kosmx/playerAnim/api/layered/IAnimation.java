// Stand-in for PlayerAnimator: dev.kosmx.playerAnim.api.layered.IAnimation, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.api.layered;

public interface IAnimation {
}
