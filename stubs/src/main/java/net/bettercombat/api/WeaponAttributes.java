// Stand-in for Better Combat 1.8 (Forge 1.20.1): net.bettercombat.api.WeaponAttributes, as the mod uses it. Not the real class.
package net.bettercombat.api;

public record WeaponAttributes(double attackRange, String pose, String offHandPose, Boolean two_handed, String category, Attack[] attacks) {
    public record Attack(String animation, double damageMultiplier, double angle, double upswing) {}
}
