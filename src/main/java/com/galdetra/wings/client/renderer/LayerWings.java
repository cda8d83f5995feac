/*
 * Render layer that draws a player's wings from the form in their flight view, under the player's
 * pose stack. renderAppearance first skips several chakra and seal states. When chakra mode is
 * negative, the transformation skin is active and the animator is avian, it offers the draw to the
 * susanoo wing renderer. Otherwise, and whenever that renderer declines, it picks either a
 * style-based susanoo texture or the form's own texture and draws the form model. Every draw runs
 * between a push and a pop, with the caller's transform applied in between.
 */
package com.galdetra.wings.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.ChakraModeEvents;
import com.galdetra.ShinobiTacticsCombat;
import com.galdetra.client.AleSusanooTextures;
import com.galdetra.client.BlackSusanooTextures;
import com.galdetra.client.GeoSusanooTextures;
import com.galdetra.client.HeavenSealAppearance;
import com.galdetra.client.HikariSusanooTextures;
import com.galdetra.client.IzunaSusanooTextures;
import com.galdetra.client.PerfectSusanooWingsRenderer;
import com.galdetra.client.PinkSusanooTextures;
import com.galdetra.client.PlayerTransformationSkinLayer;
import com.galdetra.client.SaradaSusanooTextures;
import com.galdetra.wings.client.compat.NonFastVertexConsumer;
import com.galdetra.wings.client.flight.Animator;
import com.galdetra.wings.client.flight.AnimatorAvian;
import com.galdetra.wings.client.flight.FlightViews;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class LayerWings extends RenderLayer<Player, HumanoidModel<Player>>
{
    /**
     * Moves the pose stack to the wing anchor. It is applied after each push, so its changes are
     * undone by the matching pop.
     */
    private final TransformFunction transform;

    /**
     * Holds 23 entries indexed by style 0 to 22. Several textures repeat, so different styles can
     * share one image.
     */
    private static final ResourceLocation[] SUSANOO_WINGS = {
            texture("purple_evil_wings.png"),
            texture("orange_evil_wings.png"),
            texture("blue_evil_wings.png"),
            texture("cyan_evil_wings.png"),
            texture("green_evil_wings.png"),
            texture("red_evil_wings.png"),
            texture("orange_evil_wings.png"),
            texture("orange_evil_wings.png"),
            texture("black_dragon_wings.png"),
            texture("eternal_evil_wings.png"),
            texture("purple_evil_wings.png"),
            texture("orange_evil_wings.png"),
            texture("blue_evil_wings.png"),
            texture("cyan_evil_wings.png"),
            texture("green_evil_wings.png"),
            texture("red_evil_wings.png"),
            texture("eternal_evil_wings.png"),
            texture("eternal_evil_wings.png"),
            texture("eternal_evil_wings.png"),
            texture("eternal_evil_wings.png"),
            texture("eternal_evil_wings.png"),
            texture("blue_evil_wings.png"),
            texture("blue_evil_wings.png")
    };

    /**
     * Styles 23 to 30 are handled before the array lookup because they lie past its last index;
     * each tints entry 9. Styles 17 to 22 tint their own entry, so style 18 gives the gold-tinted
     * eternal texture and style 21 the black-tinted blue one. Any other style must be within 0 to
     * 22.
     */
    private static ResourceLocation susanooTexture(int style) {
        if (style == 29 || style == 30) return SaradaSusanooTextures.maroon(SUSANOO_WINGS[9]);
        if (style == 27 || style == 28) return HikariSusanooTextures.red(SUSANOO_WINGS[9]);
        if (style == 25 || style == 26) return AleSusanooTextures.green(SUSANOO_WINGS[9]);
        if (style == 23 || style == 24) return GeoSusanooTextures.black(SUSANOO_WINGS[9]);
        final ResourceLocation baseTexture = SUSANOO_WINGS[style];
        if (style == 21 || style == 22) return BlackSusanooTextures.black(baseTexture);
        if (style == 19 || style == 20) return PinkSusanooTextures.pink(baseTexture);
        if (style == 17 || style == 18) return IzunaSusanooTextures.gold(baseTexture);
        return baseTexture;
    }

    /**
     * All wing textures resolve under the galdetra namespace in textures/entity.
     */
    private static ResourceLocation texture(String name) {
        return new ResourceLocation("galdetra", "textures/entity/" + name);
    }

    public LayerWings(LivingEntityRenderer<Player, HumanoidModel<Player>> renderer, TransformFunction transform) {
        super(renderer);
        this.transform = transform;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, Player player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Uses the transform given at construction; the limb, age and head arguments do not affect
        // the wings.
        renderAppearance(poseStack, buffer, packedLight, player, partialTick, transform);
    }

    /**
     * Static so other renderers can draw the same wings with their own transform.
     */
    public static void renderAppearance(PoseStack poseStack, MultiBufferSource buffer, int packedLight, Player player, float partialTick, TransformFunction transform) {
        // No wings are drawn while BUTTERFLY_CHAKRA applies to the player, during the heaven seal
        // full form, or in the Jean, Chomei or Wither chakra forms.
        if (player.m_21023_(ShinobiTacticsCombat.BUTTERFLY_CHAKRA.get())) return;
        if (HeavenSealAppearance.fullForm(player)) return;
        int mode = ChakraModeEvents.mode(player);
        if (ChakraModeEvents.isJeanForm(mode) || ChakraModeEvents.isChomeiForm(mode) || ChakraModeEvents.isWitherForm(mode)) return;
        // Drawing happens only when the m_20145_ check is false and the player has a flight view
        // with a present form.
        if (!player.m_20145_()) FlightViews.get(player).ifPresent(flight -> flight.ifFormPresent(form -> {
            // The susanoo renderer is tried only for a negative mode, an active skin layer and an
            // avian animator. Its return exits this lambda, which skips the fallback draw below.
            if (mode < 0 && PlayerTransformationSkinLayer.isActive(player)) {
                Animator animatorValue = form.getAnimator();
                if (animatorValue instanceof AnimatorAvian animator) {
                    poseStack.m_85836_();
                    try {
                        transform.apply(player, poseStack);
                        // Falls back to the plain wing texture when the susanoo renderer declines
                        if (PerfectSusanooWingsRenderer.render(poseStack, buffer, animator, PlayerTransformationSkinLayer.style(player), partialTick, player)) return;
                    } finally {
                        // The finally block pops even on that early return or an exception, so the
                        // stack stays balanced.
                        poseStack.m_85849_();
                    }
                }
            }
            // The fallback uses mode below 3, which is wider than the earlier negative-mode test.
            // For example, mode 1 with an active skin of style 18 draws the form model with the
            // gold-tinted eternal texture.
            VertexConsumer vertices = buffer.m_6299_(RenderType.m_110458_((mode < 3 && PlayerTransformationSkinLayer.isActive(player)) ? susanooTexture(PlayerTransformationSkinLayer.style(player)) : form.getTexture()));
            VertexConsumer compatibleVertices = NonFastVertexConsumer.wrap(vertices);
            poseStack.m_85836_();
            try {
                transform.apply(player, poseStack);
                // White color with alpha 1 leaves the texture's colors unchanged.
                form.render(poseStack, compatibleVertices, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F, partialTick);
            } finally {
                poseStack.m_85849_();
            }
        }));
    }


    /**
     * Supplied by callers to place the wings; it receives the player and the pose stack right
     * after a push.
     */
    @FunctionalInterface
    public interface TransformFunction {
        void apply(LivingEntity player, PoseStack poseStack);
    }
}
