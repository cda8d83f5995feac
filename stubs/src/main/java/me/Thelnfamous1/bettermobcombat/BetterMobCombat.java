// Stand-in for BetterMobCombat: me.Thelnfamous1.bettermobcombat.BetterMobCombat, as the mod uses it. Not the real class.
package me.Thelnfamous1.bettermobcombat;

public class BetterMobCombat {
}
