/*
 * Draws a fireball projectile as a procedural fire orb and spawns its trail particles on the
 * client. m_7392_ packs the entity's size, type and motion into a JutsuVisuals.Effect and passes
 * it to ElementalTechniqueRenderer inside its own pushed pose. spawnTrail is a static helper that
 * throttles, places and tints one particle per call.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.AnimeFireballEntity;
import com.galdetra.JutsuVisuals;
import com.galdetra.ProjectileVisualBounds;
import com.galdetra.GaldeTra;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class AnimeFireballRenderer extends EntityRenderer<AnimeFireballEntity> {
    public AnimeFireballRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(AnimeFireballEntity entity, float yaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        // Age plus partialTicks gives a value that changes within a tick, so the size does not
        // step once per tick.
        float scale = ProjectileVisualBounds.fireballScale(entity, entity.f_19797_ + partialTicks);
        boolean dragonVariant = entity.m_6095_() == GaldeTra.DRAGON_FIREBALL.get();
        Vec3 velocity = entity.m_20184_();
        // The facing falls back to (0, 0, 1) when the squared speed from m_82556_() is at most
        // 1.0E-6, so a stationary fireball never normalizes a zero vector; the dragon type picks
        // 0x973DDB over 0xFF873C.
        JutsuVisuals.Effect fireball = new JutsuVisuals.Effect(
                entity.m_9236_().m_46472_().m_135782_(),
                JutsuVisuals.Shape.FIRE_ORB,
                Vec3.f_82478_,
                velocity,
                velocity.m_82556_() > 1.0E-6 ? velocity.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D),
                dragonVariant ? 0x973DDB : 0xFF873C,
                scale,
                2,
                -1,
                -1);
        ElementalTechniqueRenderer.render(poseStack, bufferSource, fireball, 0.0F,
                entity.f_19797_ + partialTicks);
        // Popping before the super call keeps whatever ElementalTechniqueRenderer did to the pose
        // out of the base rendering.
        poseStack.m_85849_();
        super.m_7392_(entity, yaw, partialTicks, poseStack, bufferSource, packedLight);
    }

    public static void spawnTrail(AnimeFireballEntity entity) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != entity.m_9236_()) return;
        Entity camera = mc.m_91288_();
        // Trails are skipped beyond 48 blocks from the camera, compared squared against 2304 to
        // avoid a square root.
        if (camera == null || entity.m_20280_(camera) > 48.0D * 48.0D) return;
        ParticleStatus particleMode = mc.f_91066_.m_231929_().m_231551_();
        if (particleMode == ParticleStatus.MINIMAL) return;
        int cadence = particleMode == ParticleStatus.ALL ? 2 : 5;
        // Adding the entity id staggers spawns across fireballs: with cadence 5, id 7 spawns on
        // ticks 3, 8, 13 and so on.
        if ((entity.f_19797_ + entity.m_19879_()) % cadence != 0) return;
        // The particle starts a quarter block behind the fireball along its motion and drifts
        // backward at 8 percent of that offset, rising by 0.008.
        Vec3 velocity = entity.m_20184_().m_82541_().m_82490_(-0.25D);
        Vec3 pos = entity.m_20182_().m_82549_(velocity);
        Particle particle = mc.f_91061_.m_107370_(ParticleTypes.f_175834_,
                pos.f_82479_, pos.f_82480_, pos.f_82481_, velocity.f_82479_ * 0.08D, 0.008D, velocity.f_82481_ * 0.08D);
        if (particle == null) return;
        boolean dragon = entity.m_6095_() == GaldeTra.DRAGON_FIREBALL.get() ||
                entity.getPersistentData().m_128471_("galdetra:full_counter_tint");
        // A stored material tint wins over the dragon colour; its packed RGB is split into 0–1
        // channels, so 0xFF873C becomes about 1.0, 0.53, 0.24.
        if (entity.getPersistentData().m_128441_("galdetra:projectile_material_tint")) {
            int color = entity.getPersistentData().m_128451_("galdetra:projectile_material_tint");
            particle.m_107253_(((color >> 16) & 255) / 255.0F, ((color >> 8) & 255) / 255.0F,
                    (color & 255) / 255.0F);
        } else if (dragon) {
            particle.m_107253_(0.67F, 0.29F, 0.95F);
        }
        particle.m_6569_(0.6F);
        particle.m_107257_(8);
    }

    @Override
    public ResourceLocation m_5478_(AnimeFireballEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
