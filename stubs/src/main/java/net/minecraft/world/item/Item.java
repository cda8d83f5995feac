// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.Item, as the mod uses it. Not the real class.
package net.minecraft.world.item;

public class Item implements net.minecraft.world.level.ItemLike {
    public static class Properties {
    }
}
