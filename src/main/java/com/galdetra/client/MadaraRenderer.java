/*
 * Renders MadaraEntity with the player model, a held-item layer and a boss-eyes layer, swapping
 * texture and enlarging the model while isSusanooPhase is true.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.MadaraEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public class MadaraRenderer extends MobRenderer<MadaraEntity, PlayerModel<MadaraEntity>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/madara.png");

    private static final ResourceLocation SUSANOO_TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/perfect_susanoo_player_madara.png");

    public MadaraRenderer(EntityRendererProvider.Context ctx) {
        // Uses a .5 shadow radius; the Susanoo scaling below does not change this value.
        super(ctx, new PlayerModel<>(ctx.m_174023_(ModelLayers.f_171162_), false), 0.5F);
        m_115326_(new ItemInHandLayer<>(this, ctx.m_234598_()));
        m_115326_(new BossEyesLayer<>(this, "madara_boss_eyes"));
    }

    @Override
    public void m_7392_(MadaraEntity entity, float yaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffers, int light) {
        // Both arm poses are reset from the held stacks every frame before super renders, so an
        // empty hand gives EMPTY and any item gives ITEM.
        this.f_115290_.f_102816_ = entity.m_21205_().m_41619_()
            ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        this.f_115290_.f_102815_ = entity.m_21206_().m_41619_()
            ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;

        super.m_7392_(entity, yaw, partialTicks, poseStack, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(MadaraEntity entity) {
        // Checked on every call, so the texture follows the phase as soon as it flips.
        return entity.isSusanooPhase() ? SUSANOO_TEXTURE : TEXTURE;
    }

    @Override
    protected void m_7546_(MadaraEntity entity, PoseStack poseStack, float partialTick) {
        // The Susanoo phase is drawn enlarged.
        if (entity.isSusanooPhase()) {
            // A uniform scale applied in this hook before the body is drawn; outside the Susanoo
            // phase the pose is left unscaled.
            float s = 4.4444447F;
            poseStack.m_85841_(s, s, s);
        }
    }
}
