// Stand-in for Minecraft 1.20.1: net.minecraft.world.phys.shapes.Shapes, as the mod uses it. Not the real class.
package net.minecraft.world.phys.shapes;

public class Shapes {
}
