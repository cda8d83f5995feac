// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.BowlFoodItem, as the mod uses it. Not the real class.
package net.minecraft.world.item;

public class BowlFoodItem extends Item {
    public BowlFoodItem(Item.Properties properties) { super(properties); }
}
