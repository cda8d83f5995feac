// Stand-in for BetterMobCombat: me.Thelnfamous1.bettermobcombat.config.BMCServerConfig, as the mod uses it. Not the real class.
package me.Thelnfamous1.bettermobcombat.config;

public class BMCServerConfig {
}
