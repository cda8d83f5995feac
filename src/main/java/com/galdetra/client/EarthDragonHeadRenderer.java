/*
 * Draws the earth dragon head as six scaled copies of one block state, arranged into a cluster and
 * turned to the entity's facing. The block comes from the entity's earth item when that item is a
 * BlockItem, otherwise from a fallback block. renderBlock offsets and scales each copy inside its
 * own matching pair of pose calls, so every offset is measured from the head's rotated origin
 * rather than from the previous block.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galdetra.EarthDragonHeadEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class EarthDragonHeadRenderer extends EntityRenderer<EarthDragonHeadEntity> {
    private final BlockRenderDispatcher blockRenderer;

    public EarthDragonHeadRenderer(EntityRendererProvider.Context context) {
        super(context);
        blockRenderer = context.m_234597_();
        f_114477_ = 0.8F;
    }

    @Override
    public void m_7392_(EarthDragonHeadEntity entity, float yaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        // Rotates by the negated m_146908_ value so the whole cluster turns with the entity.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
        // An item that is not a BlockItem cannot supply a block state, so the default state of
        // Blocks.f_50493_ is used instead.
        BlockState state = entity.getEarthItem().m_41720_() instanceof BlockItem block
            ? block.m_40614_().m_49966_() : Blocks.f_50493_.m_49966_();
        // Arguments are the x, y and z offsets and then a uniform scale: a 0.90 base, two 0.62
        // blocks at x ±0.48, a 0.68 block at z 0.58, and two 0.38 blocks raised to y 0.9.
        renderBlock(state, poseStack, buffer, packedLight, 0.0F, 0.20F, 0.0F, 0.90F);
        renderBlock(state, poseStack, buffer, packedLight, -0.48F, 0.45F, 0.0F, 0.62F);
        renderBlock(state, poseStack, buffer, packedLight, 0.48F, 0.45F, 0.0F, 0.62F);
        renderBlock(state, poseStack, buffer, packedLight, 0.0F, 0.0F, 0.58F, 0.68F);
        renderBlock(state, poseStack, buffer, packedLight, -0.42F, 0.9F, 0.15F, 0.38F);
        renderBlock(state, poseStack, buffer, packedLight, 0.42F, 0.9F, 0.15F, 0.38F);
        poseStack.m_85849_();
        // The superclass call runs after the pose is restored, so it sees the stack without the
        // head's rotation.
        super.m_7392_(entity, yaw, partialTick, poseStack, buffer, packedLight);
    }

    private void renderBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffer,
                             int light, float x, float y, float z, float scale) {
        poseStack.m_85836_();
        // Subtracting half the scale from x and z centres the scaled unit block on the given point
        // horizontally, while y stays the bottom edge; for x 0.48 and scale 0.62 the block spans
        // 0.17 to 0.79.
        poseStack.m_252880_(x - scale * 0.5F, y, z - scale * 0.5F);
        poseStack.m_85841_(scale, scale, scale);
        blockRenderer.m_110912_(state, poseStack, buffer, light, OverlayTexture.f_118083_);
        poseStack.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(EarthDragonHeadEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
