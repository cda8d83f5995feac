// Stand-in for Better Combat 1.8 (Forge 1.20.1): net.bettercombat.client.animation.CustomAnimationPlayer, as the mod uses it. Not the real class.
// The attack animations Better Combat plays in its layer.
package net.bettercombat.client.animation;

public interface CustomAnimationPlayer {
}
