// Stand-in for BetterCombat: net.bettercombat.api.AttackHand, as the mod uses it. Not the real class.
package net.bettercombat.api;

public class AttackHand {
}
