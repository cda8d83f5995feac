// Stand-in for BetterCombat: net.bettercombat.logic.PlayerAttackHelper, as the mod uses it. Not the real class.
package net.bettercombat.logic;

public class PlayerAttackHelper {
}
