/*
 * Renders the Madara boss with the wide-armed player model and a fixed texture. It works for any
 * Monster subtype. On top of the model it adds three layers: boss eyes, held items and
 * truth-seeking orbs. They are registered in that order, which is the order they draw each frame.
 */
package com.galdetra.client;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Monster;

public final class TenTailsMadaraRenderer<T extends Monster> extends MobRenderer<T, PlayerModel<T>> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/ten_tails_madara.png");

    @SuppressWarnings("unchecked")
    public TenTailsMadaraRenderer(EntityRendererProvider.Context context) {
        // 0.5 is the shadow radius; false selects the non-slim arms.
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5F);
        // The eyes layer is added first, so the item and orb layers draw after it.
        m_115326_(new BossEyesLayer<>(this, "madara_boss_eyes", true));
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        // The orbs are added last, so they draw over the held items.
        m_115326_(new TruthSeekingOrbsLayer<>(this));
    }

    @Override
    public ResourceLocation m_5478_(T entity) { return TEXTURE; }
}
