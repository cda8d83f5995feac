/*
 * Draws thrown projectiles facing along their flight and spinning. When the projectile's item is a
 * SusanooShurikenItem, the item stack itself is tilted 90 degrees and spun. Otherwise mesh 3 from
 * RaiWeaponMeshes is spun instead. Both are drawn at the given scale, which defaults to 1.5.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galdetra.SusanooShurikenItem;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

public class ShurikenRenderer<T extends ThrowableItemProjectile> extends EntityRenderer<T>
{
    private final ItemRenderer itemRenderer;
    private final float scale;

    public ShurikenRenderer(EntityRendererProvider.Context context)
    {
        this(context, 1.5F);
    }

    public ShurikenRenderer(EntityRendererProvider.Context context, float scale)
    {
        super(context);
        this.itemRenderer = context.m_174025_();
        this.scale = scale;
        this.f_114477_ = 0.15F;
    }

    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight)
    {
        pose.m_85836_();

        Vec3 velocity = entity.m_20184_();
        // A near-zero velocity skips aiming, and the projectile keeps the unrotated pose.
        if (velocity.m_82556_() > 1.0E-7D)
        {
            double horizontal = Math.sqrt(velocity.f_82479_ * velocity.f_82479_ + velocity.f_82481_ * velocity.f_82481_);
            float flightYaw = (float) Math.toDegrees(Math.atan2(velocity.f_82479_, velocity.f_82481_));
            // Pitch is the climb angle above horizontal: (3, 4, 0) gives horizontal 3 and atan2(4,
            // 3) ≈ 53.13 degrees, applied negated on the next line.
            float flightPitch = (float) Math.toDegrees(Math.atan2(velocity.f_82480_, horizontal));
            pose.m_252781_(Axis.f_252436_.m_252977_(flightYaw));
            pose.m_252781_(Axis.f_252529_.m_252977_(-flightPitch));
        }

        if (entity.m_7846_().m_41720_() instanceof SusanooShurikenItem)
        {
            // The 90 degree tilt comes before the spin. The spin is (f_19797_ + partialTick) * 36,
            // so each whole step of the counter turns 36 degrees and ten steps make a full turn,
            // and partialTick smooths the motion between steps.
            pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            pose.m_252781_(Axis.f_252403_.m_252977_((entity.f_19797_ + partialTick) * 36.0F));
            pose.m_85841_(scale, scale, scale);
            itemRenderer.m_269128_(entity.m_7846_(), ItemDisplayContext.FIXED, packedLight,
                OverlayTexture.f_118083_, pose, buffers, entity.m_9236_(), entity.m_19879_());
        }
        else
        {
            pose.m_252781_(Axis.f_252436_.m_252977_((entity.f_19797_ + partialTick) * 36.0F));
            // This branch spins about the first rotation axis with no tilt, drawing mesh 3 with
            // colour -1 at the renderer's scale.
            RaiWeaponMeshes.render(3, pose, buffers, -1, scale, packedLight, OverlayTexture.f_118083_);
        }

        pose.m_85849_();

        super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(T entity)
    {
        return TextureAtlas.f_118259_;
    }
}
