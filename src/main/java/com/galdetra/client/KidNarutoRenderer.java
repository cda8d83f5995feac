/*
 * Reuses NarutoRenderer for the child form by passing true to its constructor. It then halves the
 * model on every axis and returns the kid_naruto.png skin in place of the parent's texture.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.NarutoEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class KidNarutoRenderer extends NarutoRenderer {

    public KidNarutoRenderer(EntityRendererProvider.Context context) {
        super(context, true);
    }

    @Override
    protected void m_7546_(NarutoEntity entity, PoseStack pose, float partialTickTime) {
        pose.m_85841_(0.5F, 0.5F, 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(NarutoEntity entity) {
        // A new ResourceLocation is built on every call instead of being held in a constant. The
        // path returned is the same each time.
        return new ResourceLocation("galdetra", "textures/entity/kid_naruto.png");
    }
}
