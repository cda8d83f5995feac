package com.galdetra.client.tail;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Base of the old-style tail models: a tree of LegacyModelRenderer parts posed in code each frame.
 * A renderer binds its pose stack and buffer with {@link #bind} before calling render.
 */
public abstract class ModelPartBase {
    PoseStack pose;
    VertexConsumer buffer;
    int light, overlay;

    public abstract void render(LivingEntity entity, int subtype, float partialTicks);

    public void bind(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        this.pose = pose; this.buffer = buffer; this.light = light; this.overlay = overlay;
    }

    /** Phase in radians (0 to 2π) of a cycle lasting period milliseconds, from the entity's age (50 ms a tick). */
    public float getAnimationTime(double period, Entity entity) {
        return (float) ((entity.f_19797_ * 50.0D % period) / period * Math.PI * 2.0D);
    }

    /**
     * The player's motion in its own frame: [0] forward speed, [1] body turn in radians this tick,
     * [2] sideways speed (to the right), each scaled so a sprint gives about 1.
     */
    public double[] getMotionAngles(Player player, float partialTicks) {
        Vec3 motion = player.m_20182_().m_82546_(new Vec3(player.f_19854_, player.f_19855_, player.f_19856_));
        double yaw = Math.toRadians(player.f_20884_ + (player.f_20883_ - player.f_20884_) * partialTicks);
        double forward = -Math.sin(yaw) * motion.f_82479_ + Math.cos(yaw) * motion.f_82481_;
        double side = -Math.cos(yaw) * motion.f_82479_ - Math.sin(yaw) * motion.f_82481_;
        return new double[] {forward * 3.5D, Math.toRadians(player.f_20883_ - player.f_20884_), side * 3.5D};
    }

    public void setRotationRadians(LegacyModelRenderer part, double x, double y, double z) {
        part.rotateAngleX = (float) x; part.rotateAngleY = (float) y; part.rotateAngleZ = (float) z;
    }

    public void setRotationDegrees(LegacyModelRenderer part, float x, float y, float z) {
        setRotationRadians(part, Math.toRadians(x), Math.toRadians(y), Math.toRadians(z));
    }
}
