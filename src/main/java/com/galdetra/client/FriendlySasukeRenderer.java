/*
 * Draws the friendly Sasuke mob as a player-shaped model with one fixed texture and a 0.5 shadow,
 * plus three extra layers.
 */
package com.galdetra.client;

import com.galdetra.FriendlySasukeEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public class FriendlySasukeRenderer extends MobRenderer<FriendlySasukeEntity, PlayerModel<FriendlySasukeEntity>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/friendly_sasuke.png");
    public FriendlySasukeRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5F);
        // Layers are added in this order, so held items come first, then the eyes layer keyed
        // sasuke_sharingan_eyes, then the chakra layer keyed friendly_sasuke_chakra.
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        m_115326_(new BossEyesLayer<>(this, "sasuke_sharingan_eyes"));
        m_115326_(new KidSasukeChidoriLayer<>(this, "friendly_sasuke_chakra"));
    }
    /**
     * Same texture for every entity state.
     */
    @Override public ResourceLocation m_5478_(FriendlySasukeEntity entity) { return TEXTURE; }
}
