// Stand-in for PlayerAnimator: dev.kosmx.playerAnim.core.data.AnimationFormat, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.core.data;

public enum AnimationFormat {
    ;
}
