// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen.feature.configurations;

public interface FeatureConfiguration {
}
