// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.item.ItemEntity, as the mod uses it. Not the real class.
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {
}
