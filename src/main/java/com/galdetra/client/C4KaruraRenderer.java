/*
 * Draws an enlarged copy of a player's model, with their skin or transformation texture, turned to
 * face the effect's direction. render resolves the player from the effect's refreshEntity id and
 * returns false if there is no level or the entity isn't a client player. The two cached models,
 * standard and slim, are rebuilt whenever the client hands back a different model set. Because the
 * models are shared across calls and players, each call resets every part, copies that player's
 * outer-layer visibility settings, and then draws using the light at the effect's start block.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galdetra.JutsuVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelPart;

/**
 * Draws an enlarged copy of the effect's player model, with that player's skin, turned along the
 * effect's direction.
 */
public final class C4KaruraRenderer {
    /**
     * Compared by identity against the client's current model set; a different instance triggers
     * rebuilding both models.
     */
    private static EntityModelSet bakedModels;
    private static PlayerModel<LivingEntity> standard;
    private static PlayerModel<LivingEntity> slim;

    private C4KaruraRenderer() {
    }

    public static boolean render(PoseStack pose, MultiBufferSource buffers, JutsuVisuals.Effect effect,
                                 float age) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null
                || !(mc.f_91073_.m_6815_(effect.refreshEntity()) instanceof AbstractClientPlayer player)) {
            return false;
        }
        if (bakedModels != mc.m_167973_()) {
            bakedModels = mc.m_167973_();
            standard = new PlayerModel<>(bakedModels.m_171103_(ModelLayers.f_171162_), false);
            slim = new PlayerModel<>(bakedModels.m_171103_(ModelLayers.f_171166_), true);
        }
        boolean transformed = PlayerTransformationSkinLayer.isActive(player);
        // The slim model is used only for an untransformed player whose model type is "slim";
        // transformed players always get the standard one.
        PlayerModel<LivingEntity> p = !transformed && "slim".equals(player.m_108564_()) ? slim : standard;
        // Each part goes back to its initial pose so tilts or state left by an earlier call,
        // possibly for another player, don't carry over.
        for (ModelPart part : new ModelPart[] {p.f_102808_, p.f_102809_, p.f_102810_, p.f_102812_,
                p.f_102811_, p.f_102814_, p.f_102813_, p.f_103378_, p.f_103374_, p.f_103375_,
                p.f_103376_, p.f_103377_}) {
            part.m_233569_();
        }
        p.m_8009_(true);
        p.f_102610_ = false;
        p.f_102817_ = false;
        p.f_102609_ = false;
        p.f_102608_ = 0F;
        // Every part was made visible just above; these lines then hide any outer layer the player
        // has turned off.
        p.f_102809_.f_104207_ = player.m_36170_(PlayerModelPart.HAT);
        p.f_103378_.f_104207_ = player.m_36170_(PlayerModelPart.JACKET);
        p.f_103374_.f_104207_ = player.m_36170_(PlayerModelPart.LEFT_SLEEVE);
        p.f_103375_.f_104207_ = player.m_36170_(PlayerModelPart.RIGHT_SLEEVE);
        p.f_103376_.f_104207_ = player.m_36170_(PlayerModelPart.LEFT_PANTS_LEG);
        p.f_103377_.f_104207_ = player.m_36170_(PlayerModelPart.RIGHT_PANTS_LEG);
        // Tilt both arms slightly outward and let the sleeves follow them.
        p.f_102812_.f_104205_ = -0.08F;
        p.f_102811_.f_104205_ = 0.08F;
        // The sleeves copy the arms' transforms, so this must come after the arm tilt above.
        p.f_103374_.m_104315_(p.f_102812_);
        p.f_103375_.m_104315_(p.f_102811_);
        ResourceLocation texture = transformed ? PlayerTransformationSkinLayer.textureFor(player)
                : player.m_108560_();
        // Grows during the first four ticks, capped at 2.9.
        float size = Math.min(2.9F, effect.size() + Math.min(age, 4F) * 0.1F);
        pose.m_85836_();
        // Only yaw is applied; the direction's vertical part is ignored.
        pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(effect.direction().f_82479_,
                effect.direction().f_82481_)));
        // Flip into the model's upside-down orientation at 15/16 scale and lift it by its height.
        pose.m_85841_(size * 0.9375F, -size * 0.9375F, -size * 0.9375F);
        pose.m_85837_(0D, -1.5D, 0D);
        // Light is sampled at the block holding effect.from, with no colour tint and the default
        // overlay.
        p.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(texture)),
                LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274446_(effect.from())), OverlayTexture.f_118083_,
                1F, 1F, 1F, 1F);
        pose.m_85849_();
        return true;
    }
}
