// Stand-in for Minecraft 1.20.1: net.minecraft.tags.BiomeTags, as the mod uses it: the vanilla tags named, keyed by their field names here (members come from data packs, none loaded here). Not the real class.
package net.minecraft.tags;

public class BiomeTags {
    private static TagKey<net.minecraft.world.level.biome.Biome> tag(String name) { return TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256952_, new net.minecraft.resources.ResourceLocation(name)); }
    public static final TagKey<net.minecraft.world.level.biome.Biome> f_207611_ = tag("f_207611_");
    public static final TagKey<net.minecraft.world.level.biome.Biome> f_215817_ = tag("f_215817_");
}
