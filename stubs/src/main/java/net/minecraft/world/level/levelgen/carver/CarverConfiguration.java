// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.carver.CarverConfiguration, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.MapCodec;
import net.minecraft.util.valueproviders.FloatProvider;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;

public class CarverConfiguration implements FeatureConfiguration {
    public static final MapCodec<CarverConfiguration> f_159087_ = new MapCodec<>() {}; // CODEC
    public final float f_67859_; // probability
    public final HeightProvider f_159088_; // y
    public final FloatProvider f_159089_; // yScale

    public CarverConfiguration(float probability, HeightProvider y, FloatProvider yScale) { this.f_67859_ = probability; this.f_159088_ = y; this.f_159089_ = yScale; }
}
