// Stand-in for BetterMobCombat: me.Thelnfamous1.bettermobcombat.logic.MobAttackHelper, as the mod uses it. Not the real class.
package me.Thelnfamous1.bettermobcombat.logic;

public class MobAttackHelper {
}
