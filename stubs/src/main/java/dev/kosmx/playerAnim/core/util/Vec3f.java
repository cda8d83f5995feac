// Stand-in for PlayerAnimator: dev.kosmx.playerAnim.core.util.Vec3f, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.core.util;

public class Vec3f {
}
