/*
 * Renders Rock Lee variants on a player model whose animation adds a kick pose, with a
 * per-instance skin, scale and optional vest layer. The public constructors choose among the adult
 * with vest, the child at half size without vest, and a custom-skinned adult-model variant without
 * vest; all funnel into one private constructor. The kick overlays the base animation while the
 * entity reports remaining kick ticks, and the scale hook applies the stored model scale every
 * frame.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.RockLeeEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class RockLeeRenderer<T extends RockLeeEntity> extends MobRenderer<T, PlayerModel<T>> {
    private static final ResourceLocation SKIN =
            new ResourceLocation("galdetra", "textures/entity/rock_lee.png");
    private final ResourceLocation skin;
    private final float modelScale;

    /** Adult Rock Lee wearing the shinobi vest, or the child variant at half size without it ({@code childVariant}). */
    public RockLeeRenderer(EntityRendererProvider.Context context, boolean childVariant) {
        // Child variant: half scale, no vest; adult: full scale with the vest layer.
        this(context, childVariant, SKIN, childVariant ? 0.5F : 1.0F, !childVariant);
    }

    /** Variant with its own skin and size, on the adult model and without the vest. */
    public RockLeeRenderer(EntityRendererProvider.Context context, ResourceLocation skin, float scale) {
        // Always uses the adult model layer and no vest, whatever scale is passed.
        this(context, false, skin, scale, false);
    }

    private RockLeeRenderer(EntityRendererProvider.Context context, boolean childVariant,
                            ResourceLocation skin, float modelScale, boolean withVest) {
        super(context, new PlayerModel<>(
                context.m_174023_(childVariant ? ModelLayers.f_171166_ : ModelLayers.f_171162_), childVariant) {
            @Override
            public void m_6973_(T entity, float swing, float partial, float animFrame,
                                float netYaw, float netPitch) {
                super.m_6973_(entity, swing, partial, animFrame, netYaw, netPitch);
                // Kick: swing the leg up and twist the body over the kick's duration.
                if (entity.getKickTicks() > 0) {
                    // Subtracting the tick count from the animation frame leaves the partial tick;
                    // with 6 ticks left and partial 0 the phase is (12 - 6 + 0) / 12 = 0.5, where
                    // sin gives the peak value 1.
                    float phase = (12 - entity.getKickTicks() + animFrame - entity.f_19797_) / 12.0F;
                    float kick = (float) Math.sin(phase * Math.PI);
                    // At the peak the leg is raised 1.6 radians and tilted -0.6 radians, and the
                    // body twists 0.6 radians; both ends of the kick return to 0.
                    f_102813_.f_104203_ = -1.6F * kick;
                    f_102813_.f_104205_ = -0.6F * kick;
                    f_102810_.f_104204_ = 0.6F * kick;
                    // The pants and jacket overlay parts copy the rotated leg and body, so the
                    // outer skin layer stays on the limbs.
                    f_103377_.m_104315_(f_102813_);
                    f_103378_.m_104315_(f_102810_);
                }
            }
        }, childVariant ? 0.34F : 0.5F * modelScale);
        this.skin = skin;
        this.modelScale = modelScale;
        if (withVest) {
            this.m_115326_(new com.galdetra.client.NpcAccessoryLayer<>(this,
                    new ResourceLocation("galdetra", "textures/models/accessories/shinobi_vest.png")));
        }
    }

    @Override
    protected void m_7546_(T livingEntity, PoseStack poseStack, float partialTickTime) {
        // Uniform scale on every axis, so a 0.5 child is half the height and half the width of the
        // adult.
        poseStack.m_85841_(modelScale, modelScale, modelScale);
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return skin;
    }
}
