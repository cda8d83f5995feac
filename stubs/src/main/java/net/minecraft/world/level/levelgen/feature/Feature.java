// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.feature.Feature, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen.feature;

public abstract class Feature<FC extends net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration> {
}
