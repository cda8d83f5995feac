// Stand-in for PlayerAnimator: dev.kosmx.playerAnim.core.util.Ease, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.core.util;

public enum Ease {
    ;
}
