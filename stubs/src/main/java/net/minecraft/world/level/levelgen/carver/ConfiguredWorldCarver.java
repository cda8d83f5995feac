// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen.carver;

public final class ConfiguredWorldCarver<WC extends CarverConfiguration> {
    private final WorldCarver<WC> worldCarver;
    private final WC config;

    public ConfiguredWorldCarver(WorldCarver<WC> worldCarver, WC config) { this.worldCarver = worldCarver; this.config = config; }

    public WorldCarver<WC> f_64849_() { return worldCarver; } // worldCarver
    public WC f_64850_() { return config; } // config
}
