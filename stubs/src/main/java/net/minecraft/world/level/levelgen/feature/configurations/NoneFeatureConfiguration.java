// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;

public class NoneFeatureConfiguration implements FeatureConfiguration {
    public static final NoneFeatureConfiguration f_67816_ = new NoneFeatureConfiguration(); // INSTANCE
    public static final Codec<NoneFeatureConfiguration> f_67815_ = new Codec<>() {}; // CODEC: the one instance, nothing to read
}
