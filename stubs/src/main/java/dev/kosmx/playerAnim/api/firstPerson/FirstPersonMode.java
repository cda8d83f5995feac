// Stand-in for PlayerAnimator 1.0.2 (Forge 1.20.1): dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.api.firstPerson;

public enum FirstPersonMode {
    NONE, VANILLA, THIRD_PERSON_MODEL, DISABLED;

    private static final ThreadLocal<Boolean> FIRST_PERSON_PASS = ThreadLocal.withInitial(() -> false);

    /** True while the first-person hands are being rendered. */
    public static boolean isFirstPersonPass() { return FIRST_PERSON_PASS.get(); }

    public static void setFirstPersonPass(boolean pass) { FIRST_PERSON_PASS.set(pass); }
}
