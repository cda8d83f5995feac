// Stand-in for Better Mob Combat (Forge 1.20.1): me.Thelnfamous1.bettermobcombat.BetterMobCombat, as the mod uses it. Not the real class.
package me.Thelnfamous1.bettermobcombat;

import me.Thelnfamous1.bettermobcombat.config.BMCServerConfig;

public final class BetterMobCombat {
    private static final BMCServerConfig SERVER_CONFIG = new BMCServerConfig();

    private BetterMobCombat() {}

    public static BMCServerConfig getServerConfig() { return SERVER_CONFIG; }
}
