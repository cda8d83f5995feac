// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen.carver;

public final class ConfiguredWorldCarver<WC extends net.minecraft.world.level.levelgen.carver.CarverConfiguration> {
}
