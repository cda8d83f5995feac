/*
 * Draws whichever hand technique a client player currently has active, anchored to the player
 * model's arms, and also exposes the drawing routine statically so other renderers can reuse it.
 * The layer hook casts the entity and forwards to render, which fetches the parent model and calls
 * renderHandTechnique. That routine always draws the karma palm and twin lion fists first, then
 * returns early unless a sphere, lightning or generic hand effect is active. After that gate it
 * picks one path: strife arms on the body, barrage spheres on each visible palm, or a single
 * right-palm effect chosen by a fixed priority chain. Every path pushes a pose before transforming
 * and pops it before returning, so the caller's matrix is left unchanged.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galdetra.HandJutsuGeometry;
import com.galdetra.JutsuVisuals;
import com.galdetra.KamuiRaikiri;
import com.galdetra.KuramaRasengan;
import com.galdetra.RasenganCharge;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Draws the player's active hand techniques on top of their real arm. Two-handed attacks can occupy
 * both hands, and forming effects use the right arm as their performance hand.
 */
public final class RasenganPlayerLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public RasenganPlayerLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Not itself the layer override; the override further down casts the entity and calls this,
     * and the lighting and animation arguments are accepted but not passed on.
     */
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // The parent renderer's model supplies the arm and body parts whose current animated pose
        // the effects follow.
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        renderHandTechnique(model, poseStack, bufferSource, player);
    }

    /**
     * Draws a player's active hand technique(s) onto their real arm. Renders nothing when no hand
     * jutsu is active. Assumes the matrix is in the player-model root space. Each sphere is placed
     * by transforming to the arm with {@code model.m_6002_(arm, pose)}, bending to the hand, and
     * shifting out to the palm.
     */
    public static void renderHandTechnique(PlayerModel<?> model, PoseStack poseStack,
                                           MultiBufferSource bufferSource, AbstractClientPlayer player) {
        // Momoshiki's karma palm on the right arm.
        MomoshikiRenderer.renderKarmaPalm(poseStack, bufferSource, player, model.f_102811_, true);

        // Drawn before the early-return gate below, so the twin lion fists appear even when no
        // sphere or lightning technique is active.
        TwinLionFistsRenderer.render(model, poseStack, bufferSource, player);

        JutsuVisuals.Effect handEffect = JutsuEffectRenderer.rightHandEffect(player);
        // Strife and barrage are not part of this gate, so their branches below are reached only
        // when at least one of these checks or the hand effect is also present.
        if (!RasenganHandRenderer.isRasenganActive(player)
                && !RasenganHandRenderer.isEarthRasenganActive(player)
                && !RasenganHandRenderer.isFireRasenganActive(player)
                && !RasenganHandRenderer.isMagnetRasenganActive(player)
                && !RasenganHandRenderer.isOdamaRasenganActive(player)
                && !RasenganHandRenderer.isChidoriActive(player)
                && !RasenganHandRenderer.isOnyxChidoriActive(player)
                && !RasenganHandRenderer.isEnderCrystalPunchActive(player)
                && KuramaRasengan.active(player) == null
                && !KamuiRaikiri.isEnabled(player)
                && handEffect == null) {
            return;
        }

        // Strife arms are placed in body space, turned 180 degrees about Z, and replace every palm
        // effect, since the method returns once they are drawn.
        if (RasenganHandRenderer.isStrifeRasenganActive(player)) {
            poseStack.m_85836_();
            model.f_102810_.m_104299_(poseStack);
            poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0f));
            RasenganHandRenderer.renderStrifeArms(poseStack, bufferSource, player);
            poseStack.m_85849_();
            return;
        }

        // Rasengan Barrage: one sphere on each palm that currently shows one.
        if (RasenganHandRenderer.isSerialRasenganActive(player)) {
            // Iterates both arms; the right-arm model part is chosen for RIGHT and the left for
            // LEFT, so each sphere follows its own bent hand.
            for (HumanoidArm arm : HumanoidArm.values()) {
                if (!RasenganHandRenderer.serialSphereVisible(player, arm)) continue;
                poseStack.m_85836_();
                model.m_6002_(arm, poseStack);
                PalBendRendering.transformHand(poseStack, arm == HumanoidArm.RIGHT
                        ? model.f_102811_ : model.f_102812_);
                poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0f));
                poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f));
                // The X offset is mirrored per arm (+0.0625 right, -0.0625 left) so each sphere
                // sits over its own palm rather than both leaning the same way.
                poseStack.m_252880_(arm == HumanoidArm.RIGHT ? 0.0625f : -0.0625f, 0.125f, -0.625f);
                // Swell the sphere with its charge.
                float grow = 0.15f + 0.85f * RasenganCharge.progress(player, KuramaRasengan.SERIAL.id);
                poseStack.m_85841_(grow, grow, grow);
                RasenganHandRenderer.renderKuramaRasengan(poseStack, bufferSource, KuramaRasengan.SERIAL,
                        HandJutsuGeometry.handSize("rasengan_barrage", false), player);
                poseStack.m_85849_();
            }
            return;
        }

        // Single-hand path: everything after this is anchored to the right palm with the same
        // rotations and offset the barrage uses for the right arm.
        poseStack.m_85836_();
        model.m_6002_(HumanoidArm.RIGHT, poseStack);
        PalBendRendering.transformHand(poseStack, model.f_102811_);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0f));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f));
        // Shift out from the hand to the palm.
        poseStack.m_252880_(0.0625f, 0.125f, -0.625f);
        // A generic hand effect takes precedence over every sphere and lightning type below and is
        // drawn without any charge or lightning scaling.
        if (handEffect != null) {
            JutsuEffectRenderer.renderRightHand(poseStack, bufferSource, handEffect);
            poseStack.m_85849_();
            return;
        }
        // Swell the cast ball in with its charge so idling a jutsu reads as gathering power.
        String chargeId = RasenganHandRenderer.chargeId(player);
        // An empty charge id skips the charge scale entirely, leaving the factor at 1.
        if (!chargeId.isEmpty()) {
            float grow = 0.15f + 0.85f * RasenganCharge.progress(player, chargeId);
            poseStack.m_85841_(grow, grow, grow);
        }
        // Lightning jutsu follow their own growth curve.
        float grow = HandSignAnimations.chidoriGrowth(player, RasenganHandRenderer.isOnyxChidoriActive(player));
        poseStack.m_85841_(grow, grow, grow);
        // Only the first matching branch draws, in this order: ender crystal punch, kamui
        // lightning, onyx chidori, chidori, Kurama variant, odama, earth, fire, magnet, and
        // finally the plain rasengan as the fallback.
        if (RasenganHandRenderer.isEnderCrystalPunchActive(player)) {
            RasenganHandRenderer.renderEnderCrystalPunch(poseStack, bufferSource, 0.25f);
        } else if (KamuiRaikiri.isEnabled(player)) {
            RasenganHandRenderer.renderKamuiRaikiri(poseStack, bufferSource,
                    HandJutsuGeometry.handSize("kamui_lightning_cutter", false));
        } else if (RasenganHandRenderer.isOnyxChidoriActive(player)) {
            RasenganHandRenderer.renderOnyxChidori(poseStack, bufferSource,
                    HandJutsuGeometry.handSize("onyx_chidori", false));
        } else if (RasenganHandRenderer.isChidoriActive(player)) {
            RasenganHandRenderer.renderChidori(poseStack, bufferSource,
                    HandJutsuGeometry.handSize("chidori", false));
        } else if (KuramaRasengan.active(player) != null) {
            RasenganHandRenderer.renderKuramaRasengan(poseStack, bufferSource,
                    KuramaRasengan.active(player),
                    HandJutsuGeometry.handSize(
                            KuramaRasengan.active(player).id, false), player);
        } else if (RasenganHandRenderer.isOdamaRasenganActive(player)) {
            // Odama reuses the plain rasengan drawing and differs only by the size looked up for
            // its own id.
            RasenganHandRenderer.renderRasengan(poseStack, bufferSource,
                    HandJutsuGeometry.handSize("odama_rasengan", false));
        } else if (RasenganHandRenderer.isEarthRasenganActive(player)) {
            RasenganHandRenderer.renderEarthRasengan(poseStack, bufferSource,
                    HandJutsuGeometry.handSize("earth_release_rasengan", false));
        } else if (RasenganHandRenderer.isFireRasenganActive(player)) {
            RasenganHandRenderer.renderFireRasengan(poseStack, bufferSource,
                    HandJutsuGeometry.handSize("fire_release_rasengan", false));
        } else if (RasenganHandRenderer.isMagnetRasenganActive(player)) {
            RasenganHandRenderer.renderMagnetRasengan(poseStack, bufferSource,
                    HandJutsuGeometry.handSize("magnet_rasengan", false));
        } else {
            RasenganHandRenderer.renderRasengan(poseStack, bufferSource,
                    HandJutsuGeometry.handSize("rasengan", false));
        }
        poseStack.m_85849_();
    }

    /**
     * The actual layer hook; the unconditional cast assumes this layer is only attached to
     * renderers whose entities are client players.
     */
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, Entity entity,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        render(poseStack, bufferSource, packedLight, (AbstractClientPlayer) entity, limbSwing, limbSwingAmount,
                partialTick, ageInTicks, netHeadYaw, headPitch);
    }
}
