// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.entity.BlockEntity, as the mod uses it. Not the real class.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
