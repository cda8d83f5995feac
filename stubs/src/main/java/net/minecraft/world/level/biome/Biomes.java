// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.biome.Biomes, as the mod uses it. Not the real class.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Biomes {
    public static final ResourceKey<Biome> f_48202_ = key("plains"); // PLAINS
    public static final ResourceKey<Biome> f_48203_ = key("desert"); // DESERT
    public static final ResourceKey<Biome> f_48215_ = key("mushroom_fields"); // MUSHROOM_FIELDS
    public static final ResourceKey<Biome> f_220594_ = key("deep_dark"); // DEEP_DARK

    private static ResourceKey<Biome> key(String name) { return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(name)); }
}
