// Stand-in for PlayerAnimator 1.0.2 (Forge 1.20.1): dev.kosmx.playerAnim.impl.Helper, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.impl;

public final class Helper {
    /** Bending needs bendy-lib, which is present here. */
    private static boolean bendEnabled = true;

    private Helper() {}

    public static boolean isBendEnabled() { return bendEnabled; }
}
