/*
 * Draws the toad with its tinted model over a plain white texture. For a giant toad it enlarges
 * the model and shadow using the values in GiantSummonSize.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.GiantSummonSize;
import com.galdetra.SummonedToadEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class SummonedToadRenderer
        extends MobRenderer<SummonedToadEntity, SummonedToadModel> {
    /**
     * A white texture lets the model's per-part tints show unchanged.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("minecraft", "textures/block/white_concrete.png");

    public SummonedToadRenderer(EntityRendererProvider.Context context) {
        super(context, new SummonedToadModel(context.m_174023_(SummonedToadModel.LAYER)), 0.55f);
    }

    @Override
    protected void m_7546_(SummonedToadEntity toad, PoseStack pose, float partialTick) {
        // This runs each frame. Non-giants get scale 1 and the shadow is set back to 0.55, because
        // one renderer instance serves every toad and a giant's radius would otherwise stay in
        // place.
        float scale = toad.isGiant() ? GiantSummonSize.Summon.LEGACY_TOAD.modelScale() : 1.0F;
        pose.m_85841_(scale, scale, scale);
        this.f_114477_ = toad.isGiant()
                ? GiantSummonSize.Summon.LEGACY_TOAD.shadowRadius()
                : 0.55f;
    }

    @Override
    public ResourceLocation m_5478_(SummonedToadEntity toad) {
        return TEXTURE;
    }
}
