/*
 * Renders each fission clone with GeckoLib, mapping the clone's kind to one name that selects its
 * model, texture and animation files alike. The path is built as directory plus "ten_tails_clone_"
 * plus name plus extension. That way the three files of a kind always match. Just before the model
 * is drawn, crawlers are shrunk to 85 percent while the other kinds keep full size.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.TenTailsFissionEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class TenTailsFissionRenderer extends GeoEntityRenderer<TenTailsFissionEntity> {

    public TenTailsFissionRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new GeoModel<>() {
            private ResourceLocation resource(TenTailsFissionEntity entity, String directory, String extension) {
                // A switch expression over the enum must cover every Kind constant, so adding a
                // kind requires a name here.
                String name = switch (entity.getKind()) {
                    case CRAWLER -> "wolf";
                    case BRUTE -> "hammer";
                    case SPITTER -> "blade";
                };
                // Example: BRUTE with "textures/entity" and ".png" gives
                // galdetra:textures/entity/ten_tails_clone_hammer.png.
                return new ResourceLocation("galdetra", directory + "/ten_tails_clone_" + name + extension);
            }
            @Override public ResourceLocation getModelResource(TenTailsFissionEntity e) { return resource(e, "geo", ".geo.json"); }
            @Override public ResourceLocation getTextureResource(TenTailsFissionEntity e) { return resource(e, "textures/entity", ".png"); }
            @Override public ResourceLocation getAnimationResource(TenTailsFissionEntity e) { return resource(e, "animations", ".animation.json"); }
        });
        // Shadow radius 0.7, the same for every kind even though crawlers render smaller.
        this.f_114477_ = 0.7F;
    }

    @Override
    public void preRender(PoseStack pose, TenTailsFissionEntity entity, BakedGeoModel model, MultiBufferSource buffers, VertexConsumer buffer, boolean reRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Crawler gets 0.85, other kinds 1.0; for example, a one-block model renders 0.85 blocks
        // tall.
        float scale = entity.getKind() == TenTailsFissionEntity.Kind.CRAWLER ? 0.85F : 1.0F;
        pose.m_85841_(scale, scale, scale);
        // The scale is pushed before super so it applies to all of the model's bones.
        super.preRender(pose, entity, model, buffers, buffer, reRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
