// Stand-in for PlayerAnimator 1.0.2 (Forge 1.20.1): dev.kosmx.playerAnim.api.TransformType, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.api;

public enum TransformType {
    POSITION, ROTATION, BEND, SCALE
}
