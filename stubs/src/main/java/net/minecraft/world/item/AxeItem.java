// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.AxeItem, as the mod uses it. Not the real class.
package net.minecraft.world.item;

public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, float damage, float speed, Item.Properties properties) { super(damage, speed, tier, properties); }
}
