// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.RenderLayerParent, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.entity;

public interface RenderLayerParent<T, M extends net.minecraft.client.model.EntityModel<?>> {
    M m_7200_();
    net.minecraft.resources.ResourceLocation m_5478_(T entity);
}
