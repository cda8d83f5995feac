/*
 * Renders the Ten-Tails through GeckoLib, picking the model, texture and animation files from the
 * entity's form flags each time they are asked for. All three lookups use the same precedence:
 * third form, then second form, then the first-form files. Keeping them in step is what stops a
 * model from being paired with another form's texture or bone animations. The renderer then
 * enlarges the whole model to a fixed size and sets a shadow radius to match.
 */
package com.galdetra.client;

import com.galdetra.TenTailsFirstFormEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class TenTailsFirstFormRenderer extends GeoEntityRenderer<TenTailsFirstFormEntity> {

    public TenTailsFirstFormRenderer(EntityRendererProvider.Context context) {
        // All nine locations are built once per renderer, so the per-frame lookups allocate
        // nothing.
        super(context, new GeoModel<>() {
            private final ResourceLocation model = new ResourceLocation("galdetra", "geo/ten_tails_first_form.geo.json");
            private final ResourceLocation texture = new ResourceLocation("galdetra", "textures/entity/ten_tails_first_form.png");
            private final ResourceLocation animation = new ResourceLocation("galdetra", "animations/ten_tails_first_form.animation.json");
            private final ResourceLocation secondModel = new ResourceLocation("galdetra", "geo/ten_tails_second_form.geo.json");
            private final ResourceLocation secondTexture = new ResourceLocation("galdetra", "textures/entity/ten_tails_second_form.png");
            private final ResourceLocation secondAnimation = new ResourceLocation("galdetra", "animations/ten_tails_second_form.animation.json");
            private final ResourceLocation thirdModel = new ResourceLocation("galdetra", "geo/ten_tails_third_form.geo.json");
            private final ResourceLocation thirdTexture = new ResourceLocation("galdetra", "textures/entity/ten_tails_third_form.png");
            private final ResourceLocation thirdAnimation = new ResourceLocation("galdetra", "animations/ten_tails_third_form.animation.json");
            @Override public ResourceLocation getModelResource(TenTailsFirstFormEntity e) {
                // The third form is tested first, so an entity reporting both flags uses the
                // third-form files.
                return e.isThirdForm() ? thirdModel : e.isSecondForm() ? secondModel : model;
            }
            @Override public ResourceLocation getTextureResource(TenTailsFirstFormEntity e) {
                return e.isThirdForm() ? thirdTexture : e.isSecondForm() ? secondTexture : texture;
            }
            @Override public ResourceLocation getAnimationResource(TenTailsFirstFormEntity e) {
                return e.isThirdForm() ? thirdAnimation : e.isSecondForm() ? secondAnimation : animation;
            }
        });
        // Scales the GeckoLib model 6.3 times.
        withScale(6.2999997F);
        // Shadow radius is 1.5 times the model scale: 6.3 × 1.5 = 9.45.
        f_114477_ = 9.45F;
    }
}
