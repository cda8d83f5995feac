/*
 * Draws a flying kunai entity as mesh 4 from RaiWeaponMeshes, at 90% size and pointed along its
 * velocity. The constructor sets a small shadow radius. Each frame pushes a pose, rotates +Z onto
 * the normalised velocity, scales, draws the mesh with no overlay and pops before the base
 * renderer runs.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.FlyingRaijinKunaiEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class FlyingRaijinKunaiRenderer extends EntityRenderer<FlyingRaijinKunaiEntity> {
    private final ItemRenderer itemRenderer;

    public FlyingRaijinKunaiRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.m_174025_();
        // Shadow radius of 0.15 blocks.
        this.f_114477_ = 0.15F;
    }

    @Override
    public void m_7392_(FlyingRaijinKunaiEntity entity, float yaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        poseStack.m_85836_();
        Vec3 movement = entity.m_20184_();
        // Point the kunai's +Z axis along its flight direction.
        if (movement.m_82556_() > 1.0E-8D) {
            Vec3 direction = movement.m_82541_();
            // The shortest rotation taking +Z onto the flight direction. Straight-down motion, for
            // example, maps +Z to -Y.
            poseStack.m_252781_(new Quaternionf().rotationTo(
                    0.0F, 0.0F, 1.0F,
                    (float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_));
        }
        poseStack.m_85841_(0.9F, 0.9F, 0.9F);
        RaiWeaponMeshes.render(4, poseStack, buffers, false, packedLight, OverlayTexture.f_118083_);
        poseStack.m_85849_();
        super.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(FlyingRaijinKunaiEntity entity) {
        // The mesh is drawn through RaiWeaponMeshes, so this only names the block atlas as the
        // entity texture.
        return TextureAtlas.f_118259_;
    }
}
