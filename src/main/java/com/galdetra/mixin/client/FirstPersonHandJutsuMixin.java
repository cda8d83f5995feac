/*
 * Injects at the head of the item-in-hand layer's render so that the player's own extras are drawn
 * with the pose stack, buffers and light the layer received. This happens only during
 * PlayerAnimator's first-person pass and only for the camera player. The filter at the top rejects
 * every other layer, entity and pass, so third-person rendering and other players' layers are
 * untouched. Nothing here cancels the callback, so the layer's normal render still follows these
 * draws.
 */
package com.galdetra.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.client.ForwardHandCasting;
import com.galdetra.client.RasenganPlayerLayer;
import com.galdetra.client.SusanooRigRenderer;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * During PlayerAnimator's first-person pass, renders the camera player's beast arms,
 * hand technique and forward-hand cannon from the player's item-in-hand layer.
 */
@Mixin(ItemInHandLayer.class)
public abstract class FirstPersonHandJutsuMixin {

    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;FFFFFF)V",
            at = @At("HEAD"))
    private void galdetra$renderAnimatedSphere(PoseStack poseStack, MultiBufferSource buffer, int light,
                                                  LivingEntity entity, float limbSwing, float limbSwingAmount,
                                                  float partialTick, float ageInTicks, float netHeadYaw,
                                                  float headPitch, CallbackInfo callback) {
        // All four conditions must hold. The layer subclass check keeps out item-in-hand layers
        // that belong to non-player renderers, and the pattern binds player for the calls below.
        if (!FirstPersonMode.isFirstPersonPass() || entity != Minecraft.m_91087_().m_91288_()
                || !((Object) this instanceof PlayerItemInHandLayer) || !(entity instanceof AbstractClientPlayer player)) {
            return;
        }
        var model = ((RenderLayer) (Object) this).m_117386_();
        // A parent model that is not a PlayerModel lacks the arm parts read below, so nothing is
        // drawn at all.
        if (!(model instanceof PlayerModel<?> playerModel)) {
            return;
        }

        // Beast arms are drawn only for arms that are currently visible.
        if (playerModel.f_102811_.f_104207_) {
            // The boolean tells renderBeastArm which side it is drawing: true for the first arm
            // part checked, false for the second.
            SusanooRigRenderer.renderBeastArm(poseStack, buffer, playerModel.f_102811_, true, player, light);
        }
        if (playerModel.f_102812_.f_104207_) {
            SusanooRigRenderer.renderBeastArm(poseStack, buffer, playerModel.f_102812_, false, player, light);
        }
        // The hand technique and the cannon are drawn regardless of the arm visibility checks
        // above.
        RasenganPlayerLayer.renderHandTechnique(playerModel, poseStack, buffer, player);
        ForwardHandCasting.renderCannon(poseStack, buffer, player, playerModel);
    }
}
