// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.ArmorItem, as the mod uses it. Not the real class.
package net.minecraft.world.item;

public class ArmorItem extends net.minecraft.world.item.Item {
    public enum Type {
        ;
    }
}
