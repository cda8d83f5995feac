// Stand-in for Minecraft 1.20.1: net.minecraft.tags.ItemTags, as the mod uses it: the vanilla tags named; flowers under its vanilla id (Blocks puts the flowers in it), the other keyed by its field name. Not the real class.
package net.minecraft.tags;

public class ItemTags {
    private static TagKey<net.minecraft.world.item.Item> tag(String name) { return TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256913_, new net.minecraft.resources.ResourceLocation(name)); }
    public static final TagKey<net.minecraft.world.item.Item> f_13149_ = tag("flowers");
    public static final TagKey<net.minecraft.world.item.Item> f_271388_ = tag("f_271388_");
}
