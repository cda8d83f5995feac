// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.Items, as the mod uses it. Not the real class:
// plain static instances of the vanilla items the mod names, each registered under its vanilla id as the game does.
package net.minecraft.world.item;

public class Items {
    private static Item register(String id, Item item) {
        return net.minecraft.core.Registry.m_122965_(net.minecraft.core.registries.BuiltInRegistries.registry(net.minecraft.core.registries.Registries.f_256913_),
                new net.minecraft.resources.ResourceLocation(id), item);
    }
    public static final Item f_41852_ = register("air", new Item(new Item.Properties())); // AIR
    public static final Item f_42127_ = Item.m_41439_(net.minecraft.world.level.block.Blocks.f_50375_); // BARRIER, the barrier block's item
    public static final Item f_42183_ = register("black_stained_glass_pane", new Item(new Item.Properties()));
    public static final Item f_42383_ = register("iron_sword", new Item(new Item.Properties()));
    public static final Item f_42393_ = register("netherite_sword", new Item(new Item.Properties()));
    public static final Item f_42398_ = register("stick", new Item(new Item.Properties()));
    public static final Item f_42399_ = register("bowl", new Item(new Item.Properties())); // BOWL, what a bowl food leaves
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties())); // IRON_INGOT, named by the mod's kunai recipe
    public static final Item f_42412_ = register("arrow", new Item(new Item.Properties()));
    public static final Item f_42413_ = register("coal", new Item(new Item.Properties()));
    public static final Item f_42446_ = register("bucket", new Item(new Item.Properties().m_41487_(16))); // BUCKET
    public static final Item f_42447_ = register("water_bucket", new BucketItem(net.minecraft.world.level.material.Fluids.f_76193_, new Item.Properties().m_41495_(Items.f_42446_).m_41487_(1))); // WATER_BUCKET
    public static final Item f_42452_ = register("snowball", new Item(new Item.Properties().m_41487_(16))); // SNOWBALL
    public static final Item f_42455_ = register("milk_bucket", new Item(new Item.Properties().m_41495_(Items.f_42446_).m_41487_(1))); // MILK_BUCKET
    public static final Item f_42516_ = register("paper", new Item(new Item.Properties()));
    public static final Item f_42517_ = register("book", new Item(new Item.Properties()));
    public static final Item f_42532_ = register("ink_sac", new Item(new Item.Properties())); // INK_SAC, named by the mod's Bingo Book recipe
    public static final Item f_42522_ = register("compass", new Item(new Item.Properties()));
    public static final Item f_42526_ = register("cod", new Item(new Item.Properties()));
    public static final Item f_42545_ = register("ender_eye", new Item(new Item.Properties()));
    public static final Item f_42584_ = register("ender_pearl", new Item(new Item.Properties().m_41487_(16))); // ENDER_PEARL
    public static final Item f_42612_ = register("experience_bottle", new Item(new Item.Properties()));
    public static final Item f_42613_ = register("fire_charge", new Item(new Item.Properties())); // FIRE_CHARGE
    public static final Item f_42615_ = register("written_book", new WrittenBookItem(new Item.Properties()));
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    public static final Item f_42655_ = register("lead", new Item(new Item.Properties()));
    public static final Item f_42660_ = register("white_banner", new Item(new Item.Properties()));
    public static final Item f_42676_ = register("map", new Item(new Item.Properties()));
    public static final Item f_42690_ = register("enchanted_book", new Item(new Item.Properties()));
    public static final Item f_42736_ = register("splash_potion", new Item(new Item.Properties().m_41487_(1))); // SPLASH_POTION
    public static final Item f_42740_ = register("shield", new Item(new Item.Properties()));
    public static final Item f_151052_ = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item f_151059_ = register("spyglass", new Item(new Item.Properties()));
    static { // the vanilla item tag the mod reads, as the game's data pack binds it (the swords held here)
        f_42383_.tags().add(net.minecraft.tags.ItemTags.f_271388_);
        f_42393_.tags().add(net.minecraft.tags.ItemTags.f_271388_);
    }
}
