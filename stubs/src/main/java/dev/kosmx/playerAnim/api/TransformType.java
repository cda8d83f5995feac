// Stand-in for PlayerAnimator: dev.kosmx.playerAnim.api.TransformType, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.api;

public enum TransformType {
    ;
}
