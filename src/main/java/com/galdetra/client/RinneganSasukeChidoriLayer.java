/*
 * Draws the Sasuke boss's two hand-locked attacks onto its model's arms while one of them is the
 * active attack. The Onyx Chidori goes on the left hand as one larger effect; the Chidori katana
 * goes on the right hand as four small Chidoris stepped forward into a blade. Nothing is drawn
 * while the boss is invisible or using any other attack.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galdetra.RinneganSasukeEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.HumanoidArm;

/** Sasuke's hand-locked techniques: the Onyx Chidori in the left hand and the Chidori katana,
 *  four stacked Chidoris, in the right. */
final class RinneganSasukeChidoriLayer
        extends RenderLayer<RinneganSasukeEntity, PlayerModel<RinneganSasukeEntity>> {

    RinneganSasukeChidoriLayer(RenderLayerParent<RinneganSasukeEntity,
            PlayerModel<RinneganSasukeEntity>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int light,
                        RinneganSasukeEntity entity, float swing, float amt,
                        float partial, float age, float netYaw, float pitch) {
        // The two flags are mutually exclusive, since both compare the same active attack.
        boolean onyx = entity.activeAttack() == RinneganSasukeEntity.Attack.ONYX_CHIDORI;
        boolean katana = entity.activeAttack() == RinneganSasukeEntity.Attack.CHIDORI_KATANA;
        // Exits before any pose push, so the stack needs no cleanup on this path.
        if (entity.m_20145_() || !onyx && !katana) return;
        poseStack.m_85836_();
        this.m_117386_().m_6002_(onyx ? HumanoidArm.LEFT : HumanoidArm.RIGHT, poseStack);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        // The same palm offset the player layer uses, but applied without the hand bend step, so
        // it follows the raw arm pose.
        poseStack.m_252880_(0.0625F, 0.125F, -0.625F);
        if (onyx) {
            RasenganHandRenderer.renderOnyxChidori(poseStack, buffer, 0.28F);
        } else {
            // Stacked forward so the four bolts form one blade along the palm line.
            for (int i = 0; i < 4; i++) {
                RasenganHandRenderer.renderChidori(poseStack, buffer, 0.1F);
                poseStack.m_85837_(0.0D, 0.0D, -0.18D);
            }
        }
        poseStack.m_85849_();
    }
}
