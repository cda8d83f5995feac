/*
 * Renders the adult Sakura entity on the standard player model layer with a fixed texture and a
 * 0.5 shadow radius. It adds the charged seal layer built by CreationRebirthLayer.
 */
package com.galdetra.client;

import com.galdetra.AdultSakuraEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class AdultSakuraRenderer extends MobRenderer<AdultSakuraEntity, PlayerModel<AdultSakuraEntity>> {
	private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/adult_sakura.png");
	/**
	 * The false argument selects the non-slim arm variant of PlayerModel.
	 */
	public AdultSakuraRenderer(EntityRendererProvider.Context p) { super(p, new PlayerModel<>(p.m_174023_(ModelLayers.f_171162_), false), 0.5F); this.m_115326_(CreationRebirthLayer.chargedSeal(this)); }
	@Override public ResourceLocation m_5478_(AdultSakuraEntity e) { return TEXTURE; }
}
