/*
 * Renders Jiraiya on a player model with a Rasengan layer, drawn 1.4 times larger; a protected
 * constructor lets subclasses choose the slim-arm model.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.JiraiyaEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class JiraiyaRenderer extends MobRenderer<JiraiyaEntity, PlayerModel<JiraiyaEntity>> {
	private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/jiraiya.png");

	public JiraiyaRenderer(EntityRendererProvider.Context context) {
		this(context, false);
	}

	protected JiraiyaRenderer(EntityRendererProvider.Context context, boolean slim) {
		// The slim flag picks both the model layer and the model's arm style, so the two always
		// match; the shadow radius is 0.7.
		super(context, new PlayerModel<>(context.m_174023_(slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim), 0.7f);
		m_115326_(new NarutoRasenganLayer<>(this));
	}

    @Override
    protected void m_7546_(JiraiyaEntity entity, PoseStack poseStack, float partialTick) {
        poseStack.m_85841_(1.4F, 1.4F, 1.4F);
    }
    @Override
	public ResourceLocation m_5478_(JiraiyaEntity entity) {
		return TEXTURE;
	}
}
