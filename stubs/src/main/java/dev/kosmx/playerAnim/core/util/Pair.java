// Stand-in for PlayerAnimator: dev.kosmx.playerAnim.core.util.Pair, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.core.util;

public class Pair<T, U> {
}
