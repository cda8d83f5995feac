/*
 * Renders TobiEntity with a player model and a fixed skin, plus a render layer for the eyes. After
 * moving the pose onto the model's head part, the layer draws the same small face region from EYE
 * twice. The first pass uses the entity's light. The second goes through DojutsuGlowRenderType
 * with light 15728880. Both passes share one head transform, pushed before them and popped after.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.TobiEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

public final class TobiRenderer extends MobRenderer<TobiEntity, PlayerModel<TobiEntity>> {
    private static final ResourceLocation SKIN =
            new ResourceLocation("galdetra", "textures/entity/tobi.png");
    public static final ResourceLocation EYE = new ResourceLocation("galdetra",
            "textures/entity/compact/obito_sharingan_eyes.png");

    public TobiRenderer(EntityRendererProvider.Context context) {
        // The non-slim player model is built from the standard player model layer, with a shadow
        // radius of 0.5.
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5f);
        m_115326_(new RenderLayer<TobiEntity, PlayerModel<TobiEntity>>(this) {
            @Override
            public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                                TobiEntity deceiver, float limbSwing, float limbSwingAmount,
                                float partialTick, float ageInTicks, float headYaw, float headPitch) {
                if (deceiver.m_20145_()) {
                    return;
                }
                pose.m_85836_();
                // Attaching to the head part makes the eye quads follow the head's turn and tilt.
                m_117386_().f_102808_.m_104299_(pose);
                PoseStack.Pose last = pose.m_85850_();
                // Covers only the texel area u 41..43 by v 12..13 of the EYE texture, at the given
                // depth.
                SharinganEyesLayer.faceRegion(
                        buffers.m_6299_(RenderType.m_110458_(EYE)),
                        last.m_252922_(),
                        last.m_252943_(),
                        41f,
                        12f,
                        43f,
                        13f,
                        light,
                        4.52f);
                // Glow pass at full brightness
                SharinganEyesLayer.faceRegion(
                        buffers.m_6299_(DojutsuGlowRenderType.m_110488_(EYE)),
                        last.m_252922_(),
                        last.m_252943_(),
                        41f,
                        12f,
                        43f,
                        13f,
                        15728880,
                        4.52f);
                pose.m_85849_();
            }
        });
    }

    @Override
    public ResourceLocation m_5478_(TobiEntity deceiver) {
        return SKIN;
    }
}
