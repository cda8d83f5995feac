/*
 * Supplies GeckoLib with the geometry, texture and animation resources for the Gamabunta entity,
 * built once as constants and returned without looking at the entity.
 */
package com.galdetra.client;

import com.galdetra.GamabuntaEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * The same three files are used for every entity, all under the galdetra namespace.
 */
public final class GamabuntaModel extends GeoModel<GamabuntaEntity> {
    /**
     * Paths resolve under the galdetra namespace's geo, textures/entity and animations folders;
     * renaming an asset file requires changing its constant here.
     */
    private static final ResourceLocation MODEL = new ResourceLocation("galdetra", "geo/gamabunta.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/gamabunta.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("galdetra", "animations/gamabunta.animation.json");

    @Override public ResourceLocation getModelResource(GamabuntaEntity entity) { return MODEL; }
    @Override public ResourceLocation getTextureResource(GamabuntaEntity entity) { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(GamabuntaEntity entity) { return ANIMATION; }
}
