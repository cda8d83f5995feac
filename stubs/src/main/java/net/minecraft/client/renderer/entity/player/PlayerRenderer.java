// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.player.PlayerRenderer, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class PlayerRenderer extends net.minecraft.client.renderer.entity.LivingEntityRenderer<net.minecraft.client.player.AbstractClientPlayer, net.minecraft.client.model.PlayerModel<net.minecraft.client.player.AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        // No layers are added, so armor, held items, cape and the rest never run, unlike
        // Minecraft, which registers them here.
        super(context, new PlayerModel<>(context.m_174023_(slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim), 0.5F);
    }
    @Override public ResourceLocation m_5478_(AbstractClientPlayer player) { return player.m_108560_(); }

    /** render, inside Forge's RenderPlayerEvent.Pre (a cancel skips the player) and .Post. */
    @Override public void m_7392_(AbstractClientPlayer player, float yaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack pose,
                                   net.minecraft.client.renderer.MultiBufferSource buffers, int light) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderPlayerEvent.Pre(player, this, partialTick, pose, buffers, light))) return;
        // Model parts and arm poses are not set from the player's state first, as Minecraft's
        // setModelProperties does.
        super.m_7392_(player, yaw, partialTick, pose, buffers, light);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderPlayerEvent.Post(player, this, partialTick, pose, buffers, light));
    }
    /** renderRightHand / renderLeftHand: the first-person arm, after Forge's RenderArmEvent (a cancel skips it); nothing is drawn. */
    public void m_117770_(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, int light, AbstractClientPlayer player) { arm(pose, buffers, light, player, net.minecraft.world.entity.HumanoidArm.RIGHT); }
    public void m_117813_(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, int light, AbstractClientPlayer player) { arm(pose, buffers, light, player, net.minecraft.world.entity.HumanoidArm.LEFT); }
    private void arm(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, int light, AbstractClientPlayer player, net.minecraft.world.entity.HumanoidArm arm) {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderArmEvent(pose, buffers, light, player, arm));
    }
}
