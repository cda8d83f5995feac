// Stand-in for PlayerAnimator: dev.kosmx.playerAnim.api.layered.ModifierLayer, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.api.layered;

public class ModifierLayer<T extends dev.kosmx.playerAnim.api.layered.IAnimation> implements dev.kosmx.playerAnim.api.layered.IAnimation {
}
