/*
 * Draws a God Tree root without a model: a thick tube from the entity's anchor to Vec3.f_82478_
 * capped by a sphere, a thin rippling glow line along the same span, and, while the root is
 * attached, two glowing rings there. Segment entities draw nothing.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.GodTreeRootEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class GodTreeRootRenderer extends EntityRenderer<GodTreeRootEntity> {
    public GodTreeRootRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0F;
    }

    @Override
    public void m_7392_(GodTreeRootEntity entity, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // Returning here also skips super.m_7392_, so segments add nothing the parent class would
        // draw.
        if (entity.isSegment()) return;
        var solid = buffers.m_6299_(RenderType.m_269166_());
        var anchor = entity.getAnchor().m_82546_(entity.m_20182_());
        var matrix = pose.m_85850_().m_252922_();
        JutsuEffectRenderer.tube(solid, matrix, anchor, Vec3.f_82478_, 0.24D, 0x4D343A, 255);
        JutsuEffectRenderer.sphere(solid, matrix, Vec3.f_82478_, 0.45D,
                entity.f_20916_ > 0 ? 0xD74365 : 0x785451, 255);

        var glow = buffers.m_6299_(RenderType.m_110502_());
        Vec3 previous = anchor;
        double time = entity.f_19797_ + partialTick;
        for (int i = 1; i <= 12; i++) {
            double along = i / 12D;
            // Point i lies at fraction i/12 of the span, raised by a sine wave that shifts with
            // age; at i 6 and time 0 the lift is sin(7)*0.08, about 0.053.
            Vec3 next = anchor.m_165921_(Vec3.f_82478_, along)
                    .m_82520_(0D, Math.sin(along * 14D - time * 0.2D) * 0.08D, 0D);
            JutsuEffectRenderer.tube(glow, matrix, previous, next, 0.045D, 0xE95F7D, 200);
            previous = next;
        }

        if (entity.isAttached()) {
            for (int ring = 0; ring < 2; ring++) {
                // Each ring starts at angle 0 and takes sixteen pi/8 steps, so its last point
                // meets its first and closes the circle; rings have radius 0.5 at heights -0.2 and
                // 0.25.
                Vec3 last = new Vec3(0.5D, ring * 0.45D - 0.2D, 0D);
                for (int i = 1; i <= 16; i++) {
                    double angle = i * Math.PI / 8D;
                    Vec3 next = new Vec3(Math.cos(angle) * 0.50D, ring * 0.45D - 0.2D,
                            Math.sin(angle) * 0.50D);
                    JutsuEffectRenderer.tube(glow, matrix, last, next, 0.065D, 0xE95F7D, 230);
                    last = next;
                }
            }
        }
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(GodTreeRootEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
