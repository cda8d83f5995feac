// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.Items, as the mod uses it. Not the real class:
// plain static instances of the vanilla items the mod names (their registry entries are registered by the host's part).
package net.minecraft.world.item;

public class Items {
    public static final Item f_41852_ = new Item(new Item.Properties()); // AIR
    public static final Item f_42127_ = new Item(new Item.Properties());
    public static final Item f_42183_ = new Item(new Item.Properties());
    public static final Item f_42383_ = new Item(new Item.Properties());
    public static final Item f_42393_ = new Item(new Item.Properties());
    public static final Item f_42398_ = new Item(new Item.Properties());
    public static final Item f_42412_ = new Item(new Item.Properties());
    public static final Item f_42413_ = new Item(new Item.Properties());
    public static final Item f_42446_ = new Item(new Item.Properties().m_41487_(16)); // BUCKET
    public static final Item f_42452_ = new Item(new Item.Properties().m_41487_(16)); // SNOWBALL
    public static final Item f_42455_ = new Item(new Item.Properties().m_41495_(Items.f_42446_).m_41487_(1)); // MILK_BUCKET
    public static final Item f_42516_ = new Item(new Item.Properties());
    public static final Item f_42517_ = new Item(new Item.Properties());
    public static final Item f_42522_ = new Item(new Item.Properties());
    public static final Item f_42526_ = new Item(new Item.Properties());
    public static final Item f_42545_ = new Item(new Item.Properties());
    public static final Item f_42584_ = new Item(new Item.Properties().m_41487_(16)); // ENDER_PEARL
    public static final Item f_42612_ = new Item(new Item.Properties());
    public static final Item f_42613_ = new Item(new Item.Properties()); // FIRE_CHARGE
    public static final Item f_42615_ = new Item(new Item.Properties());
    public static final Item f_42616_ = new Item(new Item.Properties());
    public static final Item f_42655_ = new Item(new Item.Properties());
    public static final Item f_42660_ = new Item(new Item.Properties());
    public static final Item f_42676_ = new Item(new Item.Properties());
    public static final Item f_42690_ = new Item(new Item.Properties());
    public static final Item f_42736_ = new Item(new Item.Properties().m_41487_(1)); // SPLASH_POTION
    public static final Item f_42740_ = new Item(new Item.Properties());
    public static final Item f_151052_ = new Item(new Item.Properties());
    public static final Item f_151059_ = new Item(new Item.Properties());
}
