/*
 * Draws the adult Naruto entity with all of NarutoRenderer's setup, changing only the texture to
 * adult_naruto.png.
 */
package com.galdetra.client;

import com.galdetra.NarutoEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class AdultNarutoRenderer extends NarutoRenderer {
	public static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/adult_naruto.png");
	public AdultNarutoRenderer(EntityRendererProvider.Context p) { super(p); }
	@Override public ResourceLocation m_5478_(NarutoEntity e) { return TEXTURE; }
}
