// Stand-in for Minecraft 1.20.1: net.minecraft.tags.BlockTags, as the mod uses it: the vanilla tags named, under their vanilla ids (Blocks binds the blocks it holds, as the game's data pack does). Not the real class.
package net.minecraft.tags;

public class BlockTags {
    private static TagKey<net.minecraft.world.level.block.Block> tag(String name) { return TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256747_, new net.minecraft.resources.ResourceLocation(name)); }
    public static TagKey<net.minecraft.world.level.block.Block> create(net.minecraft.resources.ResourceLocation name) { return TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256747_, name); }
    public static final TagKey<net.minecraft.world.level.block.Block> f_13061_ = tag("base_stone_overworld");
    public static final TagKey<net.minecraft.world.level.block.Block> f_144274_ = tag("dirt");
    public static final TagKey<net.minecraft.world.level.block.Block> f_13035_ = tag("leaves");
    public static final TagKey<net.minecraft.world.level.block.Block> f_13029_ = tag("sand");
    public static final TagKey<net.minecraft.world.level.block.Block> f_13076_ = tag("fire");
    public static final TagKey<net.minecraft.world.level.block.Block> f_13075_ = tag("portals");
    public static final TagKey<net.minecraft.world.level.block.Block> f_13062_ = tag("base_stone_nether");
    public static final TagKey<net.minecraft.world.level.block.Block> f_198156_ = tag("terracotta");
    public static final TagKey<net.minecraft.world.level.block.Block> f_215836_ = tag("dampens_vibrations");
    public static final TagKey<net.minecraft.world.level.block.Block> f_278411_ = tag("replaceable");
}
