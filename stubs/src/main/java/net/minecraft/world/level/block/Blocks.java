// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.Blocks, as the mod uses it. Not the real class:
// plain static instances of the vanilla blocks the mod names, each registered under its vanilla id with its block item, as the game does.
// Air, fluids, fire, light, leaves, candles and falling blocks get their kind; the rest are plain solid blocks.
package net.minecraft.world.level.block;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

public class Blocks {
    // The blocks that have no item in the game, and the ones whose items are in the flowers item tag.
    private static final Set<String> NO_ITEM = Set.of("air", "void_air", "cave_air", "water", "lava", "fire", "soul_fire", "end_gateway", "frosted_ice");
    private static final Set<String> FLOWERS = Set.of("poppy", "allium", "oxeye_daisy", "wither_rose", "flowering_azalea", "flowering_azalea_leaves");
    private static Block register(String id, Block block) {
        Registry.m_122965_(BuiltInRegistries.registry(Registries.f_256747_), new ResourceLocation(id), block);
        if (!NO_ITEM.contains(id)) {
            Item item = Registry.m_122965_(BuiltInRegistries.registry(Registries.f_256913_), new ResourceLocation(id), new BlockItem(block, new Item.Properties()));
            if (FLOWERS.contains(id)) item.tags().add(ItemTags.f_13149_);
        }
        return block;
    }
    public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.f_76193_, Properties.m_284310_().replaceable().m_60910_().m_60978_(100.0F).m_222994_())); // WATER
    public static final Block f_49991_ = register("lava", new LiquidBlock(Fluids.f_76195_, Properties.m_284310_().replaceable().m_60910_().m_60978_(100.0F).m_60953_(s -> 15).m_222994_())); // LAVA
    /**
     * Sand, red sand and gravel are plain FallingBlocks here; the game gives each its own subclass
     * with a falling-dust colour.
     */
    public static final Block f_49992_ = register("sand", new FallingBlock(Properties.m_284310_().m_60978_(0.5F))); // SAND
    public static final Block f_49993_ = register("red_sand", new FallingBlock(Properties.m_284310_().m_60978_(0.5F))); // RED_SAND
    public static final Block f_49994_ = register("gravel", new FallingBlock(Properties.m_284310_().m_60978_(0.6F))); // GRAVEL
    /**
     * No axis property here; the game's log is a RotatedPillarBlock that turns with the face it is
     * placed on.
     */
    public static final Block f_49999_ = register("oak_log", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50011_ = register("oak_wood", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /**
     * A plain Block in this stub; the game makes air, void air and cave air AirBlock instances.
     */
    public static final Block f_50016_ = register("air", new Block(Properties.m_284310_().air())); // AIR
    public static final Block f_50028_ = register("red_bed", new Block(Properties.m_284310_().m_60978_(0.2F))); // RED_BED, one block here (the game's bed has a head and a foot)
    public static final Block f_50044_ = register("stripped_oak_wood", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock(Properties.m_284310_().m_60978_(0.2F).m_60955_().m_60918_(SoundType.f_56740_))); // OAK_LEAVES
    public static final Block f_50053_ = register("jungle_leaves", new LeavesBlock(Properties.m_284310_().m_60978_(0.2F).m_60955_().m_60918_(SoundType.f_56740_))); // JUNGLE_LEAVES
    /**
     * Same strength as most blocks here; the game's glass breaks at strength 0.3 and does not
     * occlude its neighbours.
     */
    public static final Block f_50058_ = register("glass", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50062_ = register("sandstone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50063_ = register("chiseled_sandstone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50064_ = register("cut_sandstone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50065_ = register("note_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50069_ = register("stone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F))); // STONE
    /**
     * Unlike poppy, allium and oxeye daisy below, wither rose is a solid breakable cube here; the
     * game's is a collisionless WitherRoseBlock that withers entities touching it.
     */
    public static final Block f_50070_ = register("wither_rose", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50074_ = register("gold_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50075_ = register("iron_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /**
     * Only a solid block here; the game's TNT breaks instantly and can be primed.
     */
    public static final Block f_50077_ = register("tnt", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50079_ = register("mossy_cobblestone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50080_ = register("obsidian", new Block(Properties.m_284310_().m_60913_(50.0F, 1200.0F))); // OBSIDIAN
    public static final Block f_50083_ = register("fire", new FireBlock(Properties.m_284310_().replaceable().m_60910_().m_60966_().m_60953_(s -> 15).m_222994_())); // FIRE
    public static final Block f_50084_ = register("soul_fire", new FireBlock(Properties.m_284310_().replaceable().m_60910_().m_60966_().m_60953_(s -> 10).m_222994_())); // SOUL_FIRE
    public static final Block f_50104_ = register("purple_wool", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50105_ = register("blue_wool", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50108_ = register("red_wool", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /**
     * A plain Block here, so nothing checks what lies below; the game's FlowerBlock only survives
     * on dirt-like ground and breaks otherwise.
     */
    public static final Block f_50112_ = register("poppy", new Block(Properties.m_284310_().m_60910_().m_60966_().m_60918_(SoundType.f_56740_))); // a flower
    public static final Block f_50114_ = register("allium", new Block(Properties.m_284310_().m_60910_().m_60966_().m_60918_(SoundType.f_56740_))); // a flower
    public static final Block f_50120_ = register("oxeye_daisy", new Block(Properties.m_284310_().m_60910_().m_60966_().m_60918_(SoundType.f_56740_))); // a flower
    /**
     * A full block here; the game's snow is a SnowLayerBlock holding one to eight layers.
     */
    public static final Block f_50125_ = register("snow", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50126_ = register("ice", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50127_ = register("snow_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50128_ = register("cactus", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50129_ = register("clay", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50134_ = register("netherrack", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50137_ = register("basalt", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50138_ = register("polished_basalt", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /**
     * No light level is set here; the game's glowstone gives light 15, as do sea lantern,
     * shroomlight and the froglights.
     */
    public static final Block f_50141_ = register("glowstone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50147_ = register("white_stained_glass", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50182_ = register("mushroom_stem", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50183_ = register("iron_bars", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50191_ = register("vine", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50196_ = register("lily_pad", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50204_ = register("yellow_stained_glass", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50206_ = register("pink_stained_glass", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50214_ = register("red_stained_glass", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50222_ = register("stone_bricks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50225_ = register("chiseled_stone_bricks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50258_ = register("end_portal_frame", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50265_ = register("ender_chest", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50282_ = register("chiseled_quartz_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50283_ = register("quartz_pillar", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50287_ = register("white_terracotta", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50288_ = register("orange_terracotta", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50289_ = register("magenta_terracotta", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50291_ = register("yellow_terracotta", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50293_ = register("pink_terracotta", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50298_ = register("blue_terracotta", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50301_ = register("red_terracotta", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50333_ = register("quartz_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50335_ = register("hay_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50352_ = register("terracotta", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50354_ = register("packed_ice", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /**
     * Breakable at strength 1.5 here; the game's barrier, like its end portal frame, cannot be
     * broken in survival.
     */
    public static final Block f_50375_ = register("barrier", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50377_ = register("prismarine", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50378_ = register("prismarine_bricks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50386_ = register("sea_lantern", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50394_ = register("red_sandstone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50395_ = register("chiseled_red_sandstone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /**
     * One full block with a single state here; the game's slab is a SlabBlock with bottom, top and
     * double states.
     */
    public static final Block f_50398_ = register("oak_slab", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /**
     * Same strength and sound as the game, but a plain Block, with no snowy property and no
     * spreading onto dirt.
     */
    public static final Block f_50440_ = register("grass_block", new Block(Properties.m_284310_().m_60978_(0.6F).m_60918_(SoundType.f_56740_))); // GRASS_BLOCK
    /**
     * A solid breakable cube here; the game's end gateway is unbreakable and teleports entities
     * through its block entity.
     */
    public static final Block f_50446_ = register("end_gateway", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50449_ = register("frosted_ice", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50450_ = register("magma_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50453_ = register("bone_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50470_ = register("smooth_stone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50472_ = register("smooth_quartz", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50492_ = register("purpur_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50493_ = register("dirt", new Block(Properties.m_284310_().m_60978_(0.5F))); // DIRT
    public static final Block f_50494_ = register("yellow_concrete", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50500_ = register("purple_concrete", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50505_ = register("black_concrete", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50537_ = register("blue_glazed_terracotta", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50539_ = register("green_glazed_terracotta", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50542_ = register("white_concrete", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50543_ = register("orange_concrete", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50546_ = register("coarse_dirt", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50568_ = register("blue_ice", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50626_ = register("void_air", new Block(Properties.m_284310_().air())); // VOID_AIR
    public static final Block f_50627_ = register("cave_air", new Block(Properties.m_284310_().air())); // CAVE_AIR
    public static final Block f_50652_ = register("cobblestone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50656_ = register("warped_planks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50682_ = register("soul_lantern", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /**
     * Always gives light 15 here; the game's campfire is a CampfireBlock that gives light only
     * while lit.
     */
    public static final Block f_50683_ = register("campfire", new Block(Properties.m_284310_().m_60978_(2.0F).m_60955_().m_60953_(s -> 15))); // CAMPFIRE
    public static final Block f_50684_ = register("soul_campfire", new Block(Properties.m_284310_().m_60978_(2.0F).m_60955_().m_60953_(s -> 10))); // SOUL_CAMPFIRE
    public static final Block f_50685_ = register("sweet_berry_bush", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50701_ = register("shroomlight", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50705_ = register("oak_planks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50723_ = register("crying_obsidian", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50730_ = register("blackstone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50735_ = register("polished_blackstone_bricks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50736_ = register("cracked_polished_blackstone_bricks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50752_ = register("bedrock", new Block(Properties.m_284310_().m_60913_(-1.0F, 3600000.0F).m_222994_())); // BEDROCK
    public static final Block f_152471_ = register("flowering_azalea_leaves", new LeavesBlock(Properties.m_284310_().m_60978_(0.2F).m_60955_().m_60918_(SoundType.f_56740_))); // FLOWERING_AZALEA_LEAVES
    public static final Block f_152475_ = register("glow_lichen", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152480_ = register("light", new LightBlock(Properties.m_284310_().replaceable().m_60910_().m_60913_(-1.0F, 3600000.8F).m_222994_())); // LIGHT
    public static final Block f_152490_ = register("amethyst_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152496_ = register("tuff", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152497_ = register("calcite", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152499_ = register("powder_snow", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152510_ = register("cut_copper", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /**
     * No light level is set; the game's candle gives light 3 per candle while lit.
     */
    public static final Block f_152518_ = register("candle", new CandleBlock(Properties.m_284310_().m_60955_().m_60978_(0.1F))); // a candle
    public static final Block f_152537_ = register("dripstone_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152542_ = register("flowering_azalea", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152544_ = register("moss_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152555_ = register("polished_deepslate", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152578_ = register("deepslate_tiles", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152588_ = register("deepslate", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152589_ = register("chiseled_deepslate", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_220843_ = register("packed_mud", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_220859_ = register("ochre_froglight", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_220860_ = register("verdant_froglight", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_220864_ = register("mud", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));

    static { // the vanilla block tags the mod reads, as the game's data pack binds them (the blocks held here)
        tag(net.minecraft.tags.BlockTags.f_13061_, f_50069_, f_152496_, f_152588_);
        tag(net.minecraft.tags.BlockTags.f_13062_, f_50134_, f_50137_, f_50730_);
        tag(net.minecraft.tags.BlockTags.f_144274_, f_50493_, f_50440_, f_50546_, f_152544_, f_220864_);
        tag(net.minecraft.tags.BlockTags.f_13035_, f_50050_, f_50053_, f_152471_);
        tag(net.minecraft.tags.BlockTags.f_13029_, f_49992_, f_49993_);
        tag(net.minecraft.tags.BlockTags.f_198156_, f_50352_, f_50287_, f_50288_, f_50289_, f_50291_, f_50293_, f_50298_, f_50301_);
        tag(net.minecraft.tags.BlockTags.f_13076_, f_50083_, f_50084_);
        tag(net.minecraft.tags.BlockTags.f_13075_, f_50446_);
        tag(net.minecraft.tags.BlockTags.f_215836_, f_50104_, f_50105_, f_50108_);
        tag(net.minecraft.tags.BlockTags.f_278411_, f_50016_, f_50626_, f_50627_, f_49990_, f_49991_, f_152480_, f_50083_, f_50084_, f_50125_, f_50191_, f_152475_);
    }
    private static void tag(net.minecraft.tags.TagKey<Block> tag, Block... blocks) { for (Block block : blocks) block.tags().add(tag); }
}
