// Stand-in for PlayerAnimator: dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.minecraftApi;

public class PlayerAnimationAccess {
    public static class PlayerAssociatedAnimationData {
    }
}
