// Stand-in for PlayerAnimator: dev.kosmx.playerAnim.api.layered.modifier.MirrorModifier, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.api.layered.modifier;

public class MirrorModifier {
}
