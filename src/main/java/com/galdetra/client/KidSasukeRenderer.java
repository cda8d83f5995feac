/*
 * Draws Kid Sasuke as a half-size, slim-armed player model with the kid_sasuke.png skin and a 0.4
 * shadow radius. Two layers are added on top of the body: three-tomoe sharingan eyes, and a
 * chidori effect in the left hand driven by a power ability.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.KidSasukeEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class KidSasukeRenderer extends MobRenderer<KidSasukeEntity, PlayerModel<KidSasukeEntity>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/kid_sasuke.png");

    public KidSasukeRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true), 0.4F);
        // Layers draw after the body in the order they are added here.
        this.m_115326_(new BossEyesLayer<>(this, "three_tomoe_sharingan_eyes"));
        // The layer reads the chidori ability from the galdetra:kid_sasuke_chakra power.
        this.m_115326_(new KidSasukeChidoriLayer<>(this, "kid_sasuke_chakra"));
    }

    @Override
    protected void m_7546_(KidSasukeEntity entity, PoseStack pose, float partialTick) {
        // Layers render inside this same scaled pose. The eyes and the chidori effect therefore
        // shrink by half along with the body.
        pose.m_85841_(0.5F, 0.5F, 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(KidSasukeEntity entity) {
        return TEXTURE;
    }
}
