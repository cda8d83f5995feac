// Stand-in for Minecraft 1.20.1: net.minecraft.world.phys.shapes.VoxelShape, as the mod uses it. Not the real class.
package net.minecraft.world.phys.shapes;

public abstract class VoxelShape {
}
