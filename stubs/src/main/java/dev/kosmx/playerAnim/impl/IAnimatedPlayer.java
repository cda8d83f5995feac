// Stand-in for PlayerAnimator: dev.kosmx.playerAnim.impl.IAnimatedPlayer, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.impl;

public interface IAnimatedPlayer {
}
