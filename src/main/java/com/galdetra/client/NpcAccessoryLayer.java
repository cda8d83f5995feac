/*
 * A render layer on an NPC renderer that draws the parent's model again with a texture chosen at
 * construction.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Draws the NPC's own posed model a second time with an accessory texture (a vest, for example) over the skin. */
public final class NpcAccessoryLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    /**
     * The texture is set once, so one layer instance draws the same accessory for every entity its
     * renderer draws.
     */
    private final ResourceLocation texture;

    public NpcAccessoryLayer(RenderLayerParent<T, M> parent, ResourceLocation texture) {
        super(parent);
        this.texture = texture;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Nothing is drawn, and no buffer is touched, when entity.m_20145_() is true.
        if (entity.m_20145_()) return;
        // Reusing the parent model makes the accessory follow the pose already applied this frame,
        // and the overlay constant and the four 1F arguments are passed as they are.
        m_117386_().m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(texture)), light, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
    }
}
