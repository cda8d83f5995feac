// Stand-in for PlayerAnimator: dev.kosmx.playerAnim.impl.Helper, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.impl;

public class Helper {
}
