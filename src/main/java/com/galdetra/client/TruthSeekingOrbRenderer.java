/*
 * Draws a truth-seeking orb entity as one opaque near-black sphere at the pose origin. The sphere
 * has radius 0.16 and colour 0x08080B, the same values TruthSeekingOrbsLayer uses for each
 * circling orb. After the sphere, the base EntityRenderer render call runs as usual.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.TruthSeekingOrbEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class TruthSeekingOrbRenderer extends EntityRenderer<TruthSeekingOrbEntity> {
    public TruthSeekingOrbRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(TruthSeekingOrbEntity entity,
                        float yaw,
                        float partialTicks,
                        PoseStack pose,
                        MultiBufferSource buffers,
                        int light) {
        // The vertex consumer and the matrix are taken fresh for each render, since the pose
        // changes between entities.
        VertexConsumer out = buffers.m_6299_(RenderType.m_269166_());
        Matrix4f matrix = pose.m_85850_().m_252922_();

        JutsuEffectRenderer.sphere(out, matrix, Vec3.f_82478_, 0.16f, 0x08080B, 255);

        super.m_7392_(entity, yaw, partialTicks, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(TruthSeekingOrbEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
