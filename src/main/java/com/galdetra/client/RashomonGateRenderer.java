/*
 * Renders the Rashomon gate entity by drawing the gate block model at its position instead of a
 * dedicated entity model. Each frame it builds a block state with the anchor flag set and a facing
 * derived from the entity's yaw, then hands that state to the block dispatcher. The block atlas is
 * returned as the texture because the block model supplies its own textures.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.RashomonGateBlock;
import com.galdetra.RashomonGateEntity;
import com.galdetra.GaldeTra;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public final class RashomonGateRenderer extends EntityRenderer<RashomonGateEntity> {
    /**
     * Block renderer taken from the context once in the constructor and reused every frame.
     */
    private final BlockRenderDispatcher blocks;

    public RashomonGateRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blocks = context.m_234597_();
    }

    @Override
    public void m_7392_(RashomonGateEntity gate, float yaw, float partial, PoseStack poseStack,
                       MultiBufferSource bufferSource, int light) {
        poseStack.m_85836_();
        // Shifts by half a block in X and Z so a block model spanning 0 to 1 is centred on the
        // entity's position.
        poseStack.m_85837_(-0.5D, 0.0D, -0.5D);
        // Built fresh each frame, so a change in the entity's yaw shows as a new facing
        // immediately; yaw is snapped to one of the horizontal directions.
        BlockState state = GaldeTra.RASHOMON_GATE.get().m_49966_()
                .m_61124_(RashomonGateBlock.ANCHOR, true)
                .m_61124_(RashomonGateBlock.FACING, Direction.m_122364_(gate.m_146908_()));
        // Drawn with the entity's packed light and no overlay tint.
        this.blocks.m_110912_(state, poseStack, bufferSource, light, OverlayTexture.f_118083_);
        poseStack.m_85849_();
        super.m_7392_(gate, yaw, partial, poseStack, bufferSource, light);
    }

    @Override
    public ResourceLocation m_5478_(RashomonGateEntity gate) {
        return TextureAtlas.f_118259_;
    }
}
