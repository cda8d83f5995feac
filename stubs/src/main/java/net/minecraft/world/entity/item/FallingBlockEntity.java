// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.item.FallingBlockEntity, as the mod uses it. Not the real class.
package net.minecraft.world.entity.item;

public class FallingBlockEntity extends net.minecraft.world.entity.Entity {
}
