/*
 * Draws the item from the first Curios "back" slot onto the player as an extra layer. Nothing is
 * drawn when m_20145_() or m_5833_() is true or when the player's transformation hides worn
 * armour. Otherwise the pose is pushed, attached to a body part, offset, tilted and scaled, and
 * then the item renderer draws the stack.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;

/** Renders whatever is in the Curios "back" slot on the player's back, preferring the cosmetic stack. */
public final class BackWeaponLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public BackWeaponLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (player.m_20145_() || player.m_5833_() || PlayerTransformationSkinLayer.hidesWornArmor(player)) return;
        // Both the Curios inventory and the "back" handler are Optionals, so a player without
        // either draws nothing.
        CuriosApi.getCuriosInventory(player).ifPresent(inv ->
                inv.getStacksHandler("back").ifPresent(handler -> {
                    // Only slot 0 is ever read, and its render toggle must be on; checking
                    // getSlots() first keeps get(0) off an empty handler.
                    if (handler.getSlots() == 0 || !handler.getRenders().get(0)) return;
                    ItemStack cosmetic = handler.getCosmeticStacks().getStackInSlot(0);
                    ItemStack stack = cosmetic.m_41619_() ? handler.getStacks().getStackInSlot(0) : cosmetic;
                    if (stack.m_41619_()) return;

                    // Every early return above comes before this push, so push and pop always stay
                    // paired.
                    poseStack.m_85836_();
                    PlayerModel<AbstractClientPlayer> model = m_117386_();
                    // Applying the transform of f_102810_ makes the item follow that model part,
                    // and the offsets that follow are in that part's space.
                    model.f_102810_.m_104299_(poseStack);
                    poseStack.m_85837_(0.0, 0.35, 0.25);
                    poseStack.m_252781_(Axis.f_252529_.m_252977_(180.0F));
                    poseStack.m_252781_(Axis.f_252403_.m_252977_(-35.0F));
                    poseStack.m_85841_(1.2f, 1.2f, 1.2f);
                    Minecraft.m_91087_().m_91291_().m_269491_(player, stack, ItemDisplayContext.FIXED, false,
                            poseStack, buffer, player.m_9236_(), packedLight, OverlayTexture.f_118083_, player.m_19879_());
                    poseStack.m_85849_();
                }));
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // m_6494_ only forwards to render, so both entry points draw the same way.
        render(poseStack, buffer, packedLight, player, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw,
                headPitch);
    }
}
