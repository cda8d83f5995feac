// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.EntityRenderer, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.entity;

public abstract class EntityRenderer<T extends net.minecraft.world.entity.Entity> {
}
