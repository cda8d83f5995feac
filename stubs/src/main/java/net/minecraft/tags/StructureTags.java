// Stand-in for Minecraft 1.20.1: net.minecraft.tags.StructureTags, as the mod uses it: the vanilla tags named, keyed by their field names here (members come from data packs, none loaded here). Not the real class.
package net.minecraft.tags;

public class StructureTags {
    private static TagKey<net.minecraft.world.level.levelgen.structure.Structure> tag(String name) { return TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256944_, new net.minecraft.resources.ResourceLocation(name)); }
    public static final TagKey<net.minecraft.world.level.levelgen.structure.Structure> f_215889_ = tag("f_215889_");
}
