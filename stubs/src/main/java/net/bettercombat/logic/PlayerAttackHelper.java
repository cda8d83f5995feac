// Stand-in for Better Combat 1.8 (Forge 1.20.1): net.bettercombat.logic.PlayerAttackHelper, as the mod uses it. Not the real class.
package net.bettercombat.logic;

import net.bettercombat.api.AttackHand;

import net.minecraft.world.entity.player.Player;

public final class PlayerAttackHelper {
    private PlayerAttackHelper() {}

    /** The attack of the player's held weapon at this combo; no weapon has Better Combat attributes here, so none. */
    public static AttackHand getCurrentAttack(Player player, int comboCount) { return null; }
}
