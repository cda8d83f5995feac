/*
 * Draws a chidori effect in the left hand of a player-model entity while a named power's chidori
 * ability is enabled. Every frame it looks up the power holder through Palladium's PowerManager.
 * An AdultSasukeEntity gets the onyx_chidori ability and the larger onyx effect; every other
 * entity gets plain chidori. Drawing is skipped unless the holder exists and that ability is
 * present and enabled.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galdetra.AdultSasukeEntity;
import com.galdetra.KakashiEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;

final class KidSasukeChidoriLayer<T extends KakashiEntity>
        extends RenderLayer<T, PlayerModel<T>> {

    /**
     * The path part of the power id; the namespace is always galdetra.
     */
    private final String powerId;

    KidSasukeChidoriLayer(RenderLayerParent<T, PlayerModel<T>> parent, String powerId) {
        super(parent);
        this.powerId = powerId;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffer, int packedLight, T sasuke,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        // The power is looked up as galdetra:<powerId>. A missing power handler or holder
        // leaves chakraHolder null.
        IPowerHolder chakraHolder = PowerManager.getPowerHandler(sasuke)
                .map(ph -> ph.getPowerHolders().get(new ResourceLocation("galdetra", powerId)))
                .orElse(null);
        boolean onyx = sasuke instanceof AdultSasukeEntity;
        String chidoriAbility = onyx ? "onyx_chidori" : "chidori";
        // The holder and ability are re-read on every frame, so toggling the ability shows or
        // hides the effect immediately.
        if (chakraHolder == null
                || chakraHolder.getAbilities().get(chidoriAbility) == null
                || !chakraHolder.getAbilities().get(chidoriAbility).isEnabled()) {
            return;
        }
        // The pose is pushed before moving to the hand and popped at the end, so the parent
        // renderer's transform is unchanged afterwards.
        pose.m_85836_();
        ((PlayerModel<?>) this.m_117386_()).m_6002_(HumanoidArm.LEFT, pose);
        pose.m_252781_(Axis.f_252529_.m_252977_(-90F));
        pose.m_252781_(Axis.f_252436_.m_252977_(180F));
        // This offset is applied after the two rotations, so its axes are those of the rotated
        // hand frame.
        pose.m_252880_(0.0625F, 0.125F, -0.625F);
        if (onyx) {
            // The onyx effect gets 0.28 where the plain chidori gets 0.23.
            RasenganHandRenderer.renderOnyxChidori(pose, buffer, 0.28F);
        } else {
            RasenganHandRenderer.renderChidori(pose, buffer, 0.23F);
        }
        pose.m_85849_();
    }
}
