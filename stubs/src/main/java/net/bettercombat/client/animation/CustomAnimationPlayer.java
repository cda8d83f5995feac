// Stand-in for BetterCombat: net.bettercombat.client.animation.CustomAnimationPlayer, as the mod uses it. Not the real class.
package net.bettercombat.client.animation;

public interface CustomAnimationPlayer {
}
