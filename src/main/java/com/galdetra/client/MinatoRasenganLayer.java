/*
 * Draws a Rasengan at the Minato entity's right hand, but only while the entity reports it active.
 * The parent model moves the pose into the right arm's space, two rotations and an offset place
 * the orb near the hand, and RasenganHandRenderer draws it at size 0.23.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galdetra.MinatoEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.HumanoidArm;

final class MinatoRasenganLayer extends RenderLayer<MinatoEntity, PlayerModel<MinatoEntity>> {
    MinatoRasenganLayer(RenderLayerParent<MinatoEntity, PlayerModel<MinatoEntity>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int packedLight, MinatoEntity minato,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        if (!minato.isRasenganActive()) {
            return;
        }
        // Push/pop keeps the arm transform, rotations and offset from affecting later layers.
        pose.m_85836_();
        m_117386_().m_6002_(HumanoidArm.RIGHT, pose);
        pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        // The offset is applied after both rotations, so it is measured along the turned axes.
        pose.m_252880_(0.0625F, 0.125F, -0.625F);
        RasenganHandRenderer.renderRasengan(pose, buffers, 0.23F);
        pose.m_85849_();
    }
}
