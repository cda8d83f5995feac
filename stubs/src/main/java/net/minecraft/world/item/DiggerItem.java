// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.DiggerItem, as the mod uses it. Not the real class.
package net.minecraft.world.item;

public class DiggerItem extends net.minecraft.world.item.TieredItem {
}
