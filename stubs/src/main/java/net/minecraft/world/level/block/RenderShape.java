// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.RenderShape, as the mod uses it. Not the real class.
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL }
