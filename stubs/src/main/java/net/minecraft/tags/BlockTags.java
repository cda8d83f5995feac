// Stand-in for Minecraft 1.20.1: net.minecraft.tags.BlockTags, as the mod uses it: the vanilla tags named, keyed by their field names here (members come from data packs, none loaded here). Not the real class.
package net.minecraft.tags;

public class BlockTags {
    private static TagKey<net.minecraft.world.level.block.Block> tag(String name) { return TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256747_, new net.minecraft.resources.ResourceLocation(name)); }
    public static TagKey<net.minecraft.world.level.block.Block> create(net.minecraft.resources.ResourceLocation name) { return TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256747_, name); }
    public static final TagKey<net.minecraft.world.level.block.Block> f_13061_ = tag("f_13061_");
    public static final TagKey<net.minecraft.world.level.block.Block> f_144274_ = tag("f_144274_");
    public static final TagKey<net.minecraft.world.level.block.Block> f_13035_ = tag("f_13035_");
    public static final TagKey<net.minecraft.world.level.block.Block> f_13029_ = tag("f_13029_");
    public static final TagKey<net.minecraft.world.level.block.Block> f_13076_ = tag("f_13076_");
    public static final TagKey<net.minecraft.world.level.block.Block> f_13075_ = tag("f_13075_");
    public static final TagKey<net.minecraft.world.level.block.Block> f_13062_ = tag("f_13062_");
    public static final TagKey<net.minecraft.world.level.block.Block> f_198156_ = tag("f_198156_");
    public static final TagKey<net.minecraft.world.level.block.Block> f_215836_ = tag("f_215836_");
    public static final TagKey<net.minecraft.world.level.block.Block> f_278411_ = tag("f_278411_");
}
