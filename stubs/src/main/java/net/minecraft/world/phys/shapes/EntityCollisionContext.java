// Stand-in for Minecraft 1.20.1: net.minecraft.world.phys.shapes.EntityCollisionContext, as the mod uses it. Not the real class.
package net.minecraft.world.phys.shapes;

public class EntityCollisionContext implements net.minecraft.world.phys.shapes.CollisionContext {
}
