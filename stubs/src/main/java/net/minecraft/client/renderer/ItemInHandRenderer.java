// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.ItemInHandRenderer, as the mod uses it. Not the real class.
// The first-person hands: Forge's RenderHandEvent per hand; an empty main hand is the player's arm (RenderArmEvent). Draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    /** renderHandsWithItems: each hand, unless its RenderHandEvent is cancelled. */
    public void m_109314_(float partialTick, PoseStack pose, MultiBufferSource.BufferSource buffers, net.minecraft.client.player.LocalPlayer player, int light) {
        float pitch = player.m_146909_(), swing = player.m_21324_(partialTick);
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            // The pitch is not interpolated and the equip progress is always 0, unlike Minecraft.
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderHandEvent(hand, pose, buffers, light, partialTick, pitch,
                    hand == net.minecraft.world.InteractionHand.MAIN_HAND ? swing : 0.0F, 0.0F, stack))) continue;
            // The main hand is always treated as the right hand; Minecraft uses the player's main
            // arm.
            boolean main = hand == net.minecraft.world.InteractionHand.MAIN_HAND;
            if (stack.m_41619_()) {
                if (main && !player.m_20145_() && net.minecraft.client.Minecraft.m_91087_().m_91290_().m_114382_(player)
                        instanceof net.minecraft.client.renderer.entity.player.PlayerRenderer renderer) {
                    if (player.m_5737_() == net.minecraft.world.entity.HumanoidArm.RIGHT) renderer.m_117770_(pose, buffers, light, player);
                    else renderer.m_117813_(pose, buffers, light, player);
                }
            } else m_269530_(player, stack, main ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, !main, pose, buffers, light);
        }
    }
    /**
     * Draws nothing; Minecraft renders the item here.
     */
    public void m_269530_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose, MultiBufferSource buffers, int light) { }
}
