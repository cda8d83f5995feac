// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.RenderLayerParent, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.entity;

public interface RenderLayerParent<T extends net.minecraft.world.entity.Entity, M extends net.minecraft.client.model.EntityModel<T>> {
}
