// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.EntityModel, as the mod uses it. Not the real class.
package net.minecraft.client.model;

public abstract class EntityModel<T extends net.minecraft.world.entity.Entity> extends net.minecraft.client.model.Model {
}
