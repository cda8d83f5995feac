/*
 * Renders the Sasuke boss on the standard player model with its own skin, a 0.4 shadow and three
 * extra layers: Rinnegan eyes, the held item, and the Chidori hand effects. Before each frame it
 * forces the right arm into the raised item pose, and its scale hook applies a factor of 1, which
 * leaves the model at its default size.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.RinneganSasukeEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Sasuke boss renderer: the player model with the Sasuke skin, a Rinnegan eye layer, the held
 * item, and his hand-locked Chidori techniques.
 */
public class RinneganSasukeRenderer
        extends MobRenderer<RinneganSasukeEntity, PlayerModel<RinneganSasukeEntity>> {

    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "galdetra", "textures/entity/sasuke.png");

    public RinneganSasukeRenderer(EntityRendererProvider.Context context) {
        // Non-slim player model with a shadow radius of 0.4.
        super(context,
                new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false),
                0.4F);
        // Layers draw in the order they are added: eyes, then held item, then the Chidori effects.
        this.m_115326_(new BossEyesLayer<>(this, "sasuke_rinnegan_eyes"));
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        this.m_115326_(new RinneganSasukeChidoriLayer(this));
    }

    @Override
    public void m_7392_(RinneganSasukeEntity entity, float yaw, float partials,
                        PoseStack poseStack, MultiBufferSource buffer, int light) {
        // The right arm always holds its item raised.
        this.f_115290_.f_102816_ = HumanoidModel.ArmPose.ITEM;
        super.m_7392_(entity, yaw, partials, poseStack, buffer, light);
    }

    @Override
    protected void m_7546_(RinneganSasukeEntity boss, PoseStack poseStack, float partials) {
        // A factor of 1 on every axis leaves the model at its default size.
        poseStack.m_85841_(1.0F, 1.0F, 1.0F);
    }

    @Override
    public ResourceLocation m_5478_(RinneganSasukeEntity entity) {
        return TEXTURE;
    }
}
