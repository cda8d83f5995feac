/*
 * Render layer that, while an NPC's rasengan is active, moves the pose to the player model's right
 * hand and draws a rasengan of the NPC's current size there.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galdetra.RasenganNpcEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Paints the size-scaled rasengan in the right hand while it is active.
 */
final class NarutoRasenganLayer<T extends RasenganNpcEntity>
        extends RenderLayer<T, PlayerModel<T>> {
    NarutoRasenganLayer(RenderLayerParent<T, PlayerModel<T>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int packedLight,
                        T naruto, float limbSwing, float limbSwingAmount, float partialTick,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        // Skips drawing while the rasengan is inactive.
        if (!naruto.isRasenganActive()) return;
        pose.m_85836_();
        // Moves into the right arm's hand frame, following the arm's current pose.
        m_117386_().m_6002_(HumanoidArm.RIGHT, pose);
        // Turns -90° about x and then 180° about y before offsetting. The offset (1, 2, −10
        // pixels) is therefore applied in the rotated frame.
        pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        pose.m_252880_(1.0F / 16.0F, 2.0F / 16.0F, -10.0F / 16.0F);
        RasenganHandRenderer.renderRasengan(pose, buffers, naruto.rasenganSize());
        // Pops the pose so the hand transform does not affect later layers.
        pose.m_85849_();
    }
}
