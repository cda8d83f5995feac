/*
 * Renders the Obito mob with a player model, a held-item layer and a boss eye layer. During the
 * Susanoo phase it swaps to a separate texture and enlarges the model.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.ObitoEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public class ObitoRenderer extends MobRenderer<ObitoEntity, PlayerModel<ObitoEntity>> {

  private static final ResourceLocation TEXTURE =
      new ResourceLocation("galdetra", "textures/entity/obito.png");
  private static final ResourceLocation SUSANOO_TEXTURE =
      new ResourceLocation(
          "galdetra", "textures/entity/perfect_susanoo_player_obito.png");

  public ObitoRenderer(EntityRendererProvider.Context context) {
    // false selects the wide-arm player model, and 0.5F is the renderer's shadow size.
    super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5F);
    this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    this.m_115326_(new BossEyesLayer<>(this, "obito_rinnegan_eyes"));
  }

  @Override
  public ResourceLocation m_5478_(ObitoEntity entity) {
    return entity.isSusanooPhase() ? SUSANOO_TEXTURE : TEXTURE;
  }

  @Override
  protected void m_7546_(ObitoEntity entity, PoseStack stack, float partialTick) {
    if (entity.isSusanooPhase()) {
      // Scales all three axes by 4.0 / 0.9, about 4.44, only during the Susanoo phase; otherwise
      // the pose stack is left untouched.
      stack.m_85841_(4.0f / 0.9f, 4.0f / 0.9f, 4.0f / 0.9f);
    }
  }
}
