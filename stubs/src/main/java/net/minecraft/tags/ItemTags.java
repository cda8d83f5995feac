// Stand-in for Minecraft 1.20.1: net.minecraft.tags.ItemTags, as the mod uses it: the vanilla tags named; under their vanilla ids (Blocks puts the flowers in flowers, Items the swords in swords). Not the real class.
package net.minecraft.tags;

public class ItemTags {
    private static TagKey<net.minecraft.world.item.Item> tag(String name) { return TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256913_, new net.minecraft.resources.ResourceLocation(name)); }
    public static final TagKey<net.minecraft.world.item.Item> f_13149_ = tag("flowers");
    public static final TagKey<net.minecraft.world.item.Item> f_271388_ = tag("swords");
}
