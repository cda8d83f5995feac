/*
 * Holds the ids and registry keys for three dimensions, lava, ice and core, in the galdetra
 * namespace.
 */
package com.galdetra;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

public final class KaguyaDimensions {
    /**
     * Each id is used twice, as a level key and as a noise generator settings key, so a dimension
     * and its terrain settings share one name across two registries.
     */
    public static final ResourceLocation LAVA_ID = new ResourceLocation("galdetra", "kaguya_lava");
    public static final ResourceKey<Level> LAVA = ResourceKey.m_135785_(Registries.f_256858_, LAVA_ID);
    public static final ResourceKey<NoiseGeneratorSettings> LAVA_SETTINGS =
            ResourceKey.m_135785_(Registries.f_256932_, LAVA_ID);

    public static final ResourceLocation ICE_ID = new ResourceLocation("galdetra", "kaguya_ice");
    public static final ResourceKey<Level> ICE = ResourceKey.m_135785_(Registries.f_256858_, ICE_ID);
    public static final ResourceKey<NoiseGeneratorSettings> ICE_SETTINGS =
            ResourceKey.m_135785_(Registries.f_256932_, ICE_ID);

    public static final ResourceLocation CORE_ID = new ResourceLocation("galdetra", "kaguya_core");
    public static final ResourceKey<Level> CORE = ResourceKey.m_135785_(Registries.f_256858_, CORE_ID);
    public static final ResourceKey<NoiseGeneratorSettings> CORE_SETTINGS =
            ResourceKey.m_135785_(Registries.f_256932_, CORE_ID);

    /**
     * Private constructor: the class only holds constants and is never instantiated.
     */
    private KaguyaDimensions() {
    }
}
