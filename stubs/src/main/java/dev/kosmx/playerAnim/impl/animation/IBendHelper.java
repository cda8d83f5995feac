// Stand-in for PlayerAnimator: dev.kosmx.playerAnim.impl.animation.IBendHelper, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.impl.animation;

public interface IBendHelper {
}
