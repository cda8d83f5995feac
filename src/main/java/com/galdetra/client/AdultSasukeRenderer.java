/*
 * Renders the adult Sasuke entity on the player model with a fixed texture. It layers held items,
 * a Rinnegan eye overlay and a chakra effect on top of the model.
 */
package com.galdetra.client;

import com.galdetra.AdultSasukeEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public class AdultSasukeRenderer extends MobRenderer<AdultSasukeEntity, PlayerModel<AdultSasukeEntity>> {
	private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/adult_sasuke.png");
	public AdultSasukeRenderer(EntityRendererProvider.Context p) {
		super(p, new PlayerModel<>(p.m_174023_(ModelLayers.f_171162_), false), 0.5F);
		// Layers are drawn in the order they are added, so the eye and chakra overlays render
		// after the held items.
		this.m_115326_(new ItemInHandLayer<>(this, p.m_234598_()));
		this.m_115326_(new BossEyesLayer<>(this, "sasuke_rinnegan_eyes"));
		this.m_115326_(new KidSasukeChidoriLayer<>(this, "adult_sasuke_chakra"));
	}
	@Override public ResourceLocation m_5478_(AdultSasukeEntity e) { return TEXTURE; }
}
