/*
 * Both overrides branch on entity.examSkin(). A negative value keeps the base texture at full
 * model size, while zero or above selects a competitor texture and shrinks the pose.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.AssassinEntity;

import java.util.stream.IntStream;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/** Renders assassins with the player model; exam competitors use a competitor skin, others the base skin. */
public final class AssassinRenderer extends MobRenderer<AssassinEntity, PlayerModel<AssassinEntity>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/assassin.png");

    public AssassinRenderer(EntityRendererProvider.Context ctx) {
        // The third MobRenderer argument, 0.5, is the shadow radius.
        super(ctx, new PlayerModel<>(ctx.m_174023_(ModelLayers.f_171162_), false), 0.5f);
    }

    // Chunin exam competitor skins, indexed by examSkin().
    private static final ResourceLocation[] EXAM_SKINS = java.util.stream.IntStream.range(0, 9)
            .mapToObj(i -> new ResourceLocation("galdetra", "textures/entity/chunin/competitor_" + i + ".png"))
            .toArray(ResourceLocation[]::new);

    @Override
    protected void m_7546_(AssassinEntity entity, PoseStack pose, float partialTick) {
        if (entity.examSkin() >= 0) pose.m_85841_(0.8f, 0.8f, 0.8f); // exam competitors are drawn smaller
    }

    @Override
    public ResourceLocation m_5478_(AssassinEntity e) {
        // EXAM_SKINS holds nine entries, so non-negative values must stay within 0 to 8; any
        // higher value throws ArrayIndexOutOfBoundsException.
        return e.examSkin() >= 0 ? EXAM_SKINS[e.examSkin()] : TEXTURE;
    }
}
