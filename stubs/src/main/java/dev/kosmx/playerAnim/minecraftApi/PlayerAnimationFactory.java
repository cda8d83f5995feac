// Stand-in for PlayerAnimator: dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.minecraftApi;

public interface PlayerAnimationFactory {
}
