/*
 * Draws a flying ice shard as a crystal with a thin pale tube through it, aimed along the shard's
 * current velocity.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.IceShardEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class IceShardRenderer extends EntityRenderer<IceShardEntity> {
    public IceShardRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0f;
    }

    @Override
    public void m_7392_(IceShardEntity shard, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        pose.m_85836_();
        Vec3 movement = shard.m_20184_();
        // The two atan2 angles (in radians) aim the model along the motion: first the heading from
        // the x and z components, then the climb from y over the horizontal speed. A zero velocity
        // gives atan2(0, 0) = 0, which keeps the default facing.
        pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(movement.f_82479_, movement.f_82481_)));
        pose.m_252781_(Axis.f_252529_.m_252961_((float) -Math.atan2(movement.f_82480_, movement.m_165924_())));
        VertexConsumer out = buffers.m_6299_(JutsuSurfaceRenderType.SURFACE);
        // The id times 137.5 degrees spins each shard about its travel axis, so shards flying
        // together differ.
        pose.m_252781_(Axis.f_252403_.m_252977_(shard.m_19879_() * 137.5f));
        JutsuEffectRenderer.crystal(out, pose.m_85850_().m_252922_(), 0.16f, 0.95f, 0x84C7E5, 235);
        // The tube runs from 0.35 behind to 0.8 ahead on the local z axis. That is the same frame
        // the crystal uses, so it stays threaded through the crystal whatever the direction.
        JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), new Vec3(0.0, 0.0, -0.35),
                new Vec3(0.0, 0.0, 0.8), 0.025, 0xE4F6FC, 160);
        pose.m_85849_();
        super.m_7392_(shard, yaw, partialTick, pose, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(IceShardEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
