// Stand-in for Minecraft 1.20.1: net.minecraft.tags.FluidTags, as the mod uses it: the vanilla tags named (members come from data packs, none loaded here). Not the real class.
package net.minecraft.tags;

public class FluidTags {
    private static TagKey<net.minecraft.world.level.material.Fluid> tag(String name) { return TagKey.m_203882_(net.minecraft.resources.ResourceKey.<net.minecraft.world.level.material.Fluid>m_135788_(new net.minecraft.resources.ResourceLocation("fluid")), new net.minecraft.resources.ResourceLocation(name)); }
    public static final TagKey<net.minecraft.world.level.material.Fluid> f_13131_ = tag("water");
    public static final TagKey<net.minecraft.world.level.material.Fluid> f_13132_ = tag("lava");
}
