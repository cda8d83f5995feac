/*
 * Renders the Orochimaru mob with a slim-armed player model, a held-item layer and one fixed
 * texture in every state.
 */
package com.galdetra.client;

import com.galdetra.OrochimaruEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public final class OrochimaruRenderer extends MobRenderer<OrochimaruEntity, PlayerModel<OrochimaruEntity>> {
  private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/orochimaru.png");

  public OrochimaruRenderer(EntityRendererProvider.Context context) {
    // true selects the slim-arm player model, and 0.5f is the shadow size.
    super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true), 0.5f);
    m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
  }

  @Override
  public ResourceLocation m_5478_(OrochimaruEntity entity) {
    return TEXTURE;
  }
}
