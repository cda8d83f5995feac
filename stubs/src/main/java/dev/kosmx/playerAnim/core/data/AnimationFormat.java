// Stand-in for PlayerAnimator 1.0.2 (Forge 1.20.1): dev.kosmx.playerAnim.core.data.AnimationFormat, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.core.data;

public enum AnimationFormat {
    JSON_EMOTECRAFT, JSON_MC_ANIM, QUARK, BINARY, SERVER, UNKNOWN
}
