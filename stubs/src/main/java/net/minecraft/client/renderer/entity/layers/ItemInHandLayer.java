// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.layers.ItemInHandLayer, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer<T extends net.minecraft.world.entity.LivingEntity, M extends net.minecraft.client.model.EntityModel<T> & net.minecraft.client.model.ArmedModel> extends net.minecraft.client.renderer.entity.layers.RenderLayer<T, M> {
}
