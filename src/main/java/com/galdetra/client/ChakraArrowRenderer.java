/*
 * Draws chakra arrows with the parent arrow renderer, but 1.75 times larger and with the arrow
 * texture in galdetra's projectiles folder.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.ChakraArrowEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class ChakraArrowRenderer extends ArrowRenderer<ChakraArrowEntity> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/projectiles/chakra_arrow.png");

    public ChakraArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(
            ChakraArrowEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight
    ) {
        // The scale sits between m_85836_ and m_85849_, so the enlargement applies only to this
        // arrow and not to later draws on the same pose.
        poseStack.m_85836_();
        float scale = 1.75F;
        poseStack.m_85841_(scale, scale, scale);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        poseStack.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(ChakraArrowEntity entity) {
        return TEXTURE;
    }
}
