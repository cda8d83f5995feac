/*
 * Draws a Rinne Sharingan texture on the player's forehead, either as a curio renderer or through
 * the static renderKarma hook. The curio path draws only for the first non-cosmetic third_eye slot
 * on a visible, non-spectating player whose transformation allows face overlays, and only when the
 * player has no karma dojutsu. renderKarma draws only for players who do have that dojutsu, so at
 * most one of the two paths draws for a given player. Both end in renderForehead, which counts
 * each draw and emits the forehead region twice, once lit and once at full brightness.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/**
 * Renders a worn Rinne Sharingan curio from the first "third_eye" slot as a forehead overlay on the
 * player's head. Players whose dojutsu is already shown through {@link #renderKarma} are skipped.
 */
public final class RinneSharinganCurioRenderer implements ICurioRenderer {

    public static final ResourceLocation TEXTURE = new ResourceLocation(
            "galdetra", "textures/entity/rinne_sharingan_forehead.png");

    /**
     * Static and shared by all players; it grows by one per forehead draw and nothing shown here
     * resets it.
     */
    private static long renderedFrames;

    /** Number of forehead overlays drawn so far. */
    public static long renderedFrames() {
        return renderedFrames;
    }

    /** Depth of the forehead overlay in front of the face. */
    static final float FACE_DEPTH = 4.54F;

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(
            ItemStack stack,
            SlotContext slotContext,
            PoseStack poseStack,
            RenderLayerParent<T, M> renderLayerParent,
            MultiBufferSource buffer,
            int light,
            float limbSwing,
            float limbSwingAmount,
            float partialTicks,
            float ageInTicks,
            float netHeadYaw,
            float headPitch) {
        // Index 0 limits drawing to the first third_eye slot, so several equipped copies still
        // produce one overlay; cosmetic slots are ignored.
        if ("third_eye".equals(slotContext.identifier()) && slotContext.index() == 0 && !slotContext.cosmetic()
                && slotContext.entity() instanceof AbstractClientPlayer player
                && (!player.m_20145_() && !player.m_5833_()
                        && PlayerTransformationSkinLayer.allowsFaceOverlays(player))
                && renderLayerParent.m_7200_() instanceof PlayerModel<?> model) {
            // Players with the karma dojutsu are left to renderKarma, which prevents the overlay
            // being drawn twice in one frame.
            if (KaguyaKarmaClient.hasDojutsu(player.m_20148_())) {
                return;
            }
            renderForehead(poseStack, buffer, light, player, model);
        }
    }

    /**
     * The mirror of the curio check: it draws only when the dojutsu is present, and the visibility
     * checks are left to renderForehead.
     */
    public static void renderKarma(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int light,
            AbstractClientPlayer player,
            PlayerModel<?> model) {
        if (!KaguyaKarmaClient.hasDojutsu(player.m_20148_())) {
            return;
        }
        renderForehead(poseStack, buffer, light, player, model);
    }

    private static void renderForehead(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int light,
            AbstractClientPlayer player,
            PlayerModel<?> model) {
        // Repeated here because renderKarma reaches this method without passing through the curio
        // method's visibility checks.
        if (player.m_20145_()
                || player.m_5833_()
                || !PlayerTransformationSkinLayer.allowsFaceOverlays(player)) {
            return;
        }
        renderedFrames++;
        poseStack.m_85836_();
        // Moves into the head part's current pose, so the overlay follows head yaw and pitch.
        model.f_102808_.m_104299_(poseStack);
        SharinganEyesLayer.faceRegion(buffer.m_6299_(RenderType.m_110458_(TEXTURE)),
                poseStack.m_85850_().m_252922_(), poseStack.m_85850_().m_252943_(),
                40.0F, 8.0F, 48.0F, 16.0F, light, FACE_DEPTH);
        // Full-bright glow pass over the same region.
        SharinganEyesLayer.faceRegion(buffer.m_6299_(
                        DojutsuGlowRenderType.m_110488_(TEXTURE)),
                poseStack.m_85850_().m_252922_(), poseStack.m_85850_().m_252943_(),
                40.0F, 8.0F, 48.0F, 16.0F, 15728880, FACE_DEPTH);
        poseStack.m_85849_();
    }
}
