/*
 * Draws the Ohirume sphere as a near-black quad sphere whose radius is interpolated between the
 * previous and current size. Three tilted, gapped rings are drawn over it, and in mode 2 also
 * eight inward-moving streaks. renderSphere is static and needs only a pose, buffers, radius, mode
 * and time.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.galdetra.OhirumeSphereEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class OhirumeSphereRenderer extends EntityRenderer<OhirumeSphereEntity> {

  public OhirumeSphereRenderer(EntityRendererProvider.Context context) {
    super(context);
    f_114477_ = 0.0F;
  }

  @Override
  public ResourceLocation m_5478_(OhirumeSphereEntity entity) {
    return new ResourceLocation("minecraft", "textures/block/black_concrete.png");
  }

  @Override
  public void m_7392_(
      OhirumeSphereEntity entity,
      float yRot,
      float partial,
      PoseStack pose,
      MultiBufferSource buffers,
      int light) {
    // Half the interpolated diameter. For example, previousSize 2, diameter 4 and partial 0.5 give
    // 3, so radius 1.5. The centre lift below uses the current, not the interpolated, diameter.
    float radius = 0.5f * Mth.m_14179_(partial, entity.previousSize, entity.diameter());
    pose.m_85836_();
    pose.m_85837_(0.0, entity.diameter() * 0.5, 0.0);
    renderSphere(pose, buffers, radius, entity.mode(), entity.f_19797_ + partial);
    pose.m_85849_();
    super.m_7392_(entity, yRot, partial, pose, buffers, light);
  }

  public static void renderSphere(
      PoseStack pose,
      MultiBufferSource buffers,
      float radius,
      int mode,
      float time) {
    var matrix = pose.m_85850_().m_252922_();
    var surface = buffers.m_6299_(Surface.BLACK);
    int stacks = 16;
    int slices = 32;
    for (int lat = 0; lat < stacks; lat++) {
      // Latitudes run from -π/2 to π/2 in 16 steps of π/16, and longitudes from 0 to 2π in 32
      // steps of π/16. That is 512 quads in total.
      double p0 = lat * Math.PI / stacks - Math.PI / 2.0;
      double p1 = (lat + 1) * Math.PI / stacks - Math.PI / 2.0;
      for (int lon = 0; lon < slices; lon++) {
        double t0 = lon * Math.PI / (slices / 2.0);
        double t1 = (lon + 1) * Math.PI / (slices / 2.0);
        // The corners go p0t0, p1t0, p1t1, p0t1, forming one quad per cell.
        point(surface, matrix, radius, p0, t0);
        point(surface, matrix, radius, p1, t0);
        point(surface, matrix, radius, p1, t1);
        point(surface, matrix, radius, p0, t1);
      }
    }
    var aura = buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA);
    for (int ring = 0; ring < 3; ring++) {
      // Tilts are 0.35, 1.25 and 2.15 rad, and start offsets are 0, 2.1 and 4.2 rad. Mode 2 spins
      // backwards at 0.035 per tick instead of forwards at 0.012.
      double tilt = 0.35 + ring * 0.9;
      double spin = time * (mode == 2 ? -0.035 : 0.012) + ring * 2.1;
      Vec3 previous = null;
      for (int i = 0; i <= 24; i++) {
        // 25 points spaced π/20 apart span 1.2π, so each ring covers about 216°, sitting 0.028
        // outside the sphere.
        double u = spin + i * Math.PI / 20.0;
        double radiusRing = radius + 0.028;
        Vec3 point =
            new Vec3(
                Math.cos(u) * radiusRing,
                Math.sin(u) * radiusRing * Math.cos(tilt),
                Math.sin(u) * radiusRing * Math.sin(tilt));
        // every sixth segment is skipped, leaving gaps in the ring
        if (previous != null && i % 6 != 0) {
          // In mode 2 the tube width doubles to 0.010 and the last argument rises from 55 to 130.
          // The gaps fall at i = 6, 12, 18 and 24.
          JutsuEffectRenderer.tube(
              aura,
              matrix,
              previous,
              point,
              mode == 2 ? 0.010 : 0.005,
              0x80718F,
              mode == 2 ? 130 : 55);
        }
        // Updated even on skipped segments, so the next segment starts at the far side of the gap.
        previous = point;
      }
    }
    if (mode == 2) {
      for (int i = 0; i < 8; i++) {
        // Eight spokes 45° apart, drifting slowly with time.
        double angle = i * Math.PI / 4.0 + time * 0.015;
        // Each streak's progress loops from 0 to 1, offset by 0.137 per spoke. Its outer end
        // shrinks from radius+0.06 at progress 0 to radius+0.025 at progress 1. For example,
        // progress 0.65 gives radius+0.03725. The last argument grows with progress from 0 to 120,
        // and the streaks lie in the z = 0 plane.
        double progress = (time * 0.065 + i * 0.137) % 1.0;
        double start = radius + 0.025 + 0.035 * (1.0 - progress);
        var from = new Vec3(Math.cos(angle) * start, Math.sin(angle) * start, 0);
        var to =
            new Vec3(
                Math.cos(angle + 0.06) * (radius + 0.025),
                Math.sin(angle + 0.06) * (radius + 0.025),
                0);
        JutsuEffectRenderer.tube(
            aura, matrix, from, to, 0.006, 0xB0A0BA, (int) (120 * progress));
      }
    }
  }

  private static void point(
      VertexConsumer surface,
      Matrix4f matrix,
      float radius,
      double stackAngle,
      double sliceAngle) {
    // value is 1 at slice angle 0 and 0 at π. vein floors max(0, sin p)·value·6, giving 0 to 6,
    // and only the upper hemisphere gets a non-zero value. For example, the top pole at angle 0
    // gives colour (6, 6, 7, 255), and the whole lower half is (0, 0, 1, 255).
    double value = 0.5 + 0.5 * Math.cos(sliceAngle);
    int vein = (int) (Math.max(0, Math.sin(stackAngle)) * value * 6.0);
    surface
        .m_252986_(
            matrix,
            (float) (Math.cos(stackAngle) * Math.cos(sliceAngle) * radius),
            (float) (Math.sin(stackAngle) * radius),
            (float) (Math.cos(stackAngle) * Math.sin(sliceAngle) * radius))
        .m_6122_(vein, vein, vein + 1, 255)
        .m_5752_();
  }

  /**
   * BLACK is a static quads render type with buffer size 4096, built once from four state shards
   * with a final false flag when Surface is first loaded.
   */
  private static final class Surface extends RenderType {
    Surface() {
      super(
          "ohirume", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256,
          false, false, () -> {}, () -> {});
    }

    static final RenderType BLACK =
        m_173215_(
            "ohirume_black",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            4096,
            false,
            false,
            RenderType.CompositeState.m_110628_()
                .m_173292_(Surface.f_173104_)
                .m_110685_(Surface.f_110134_)
                .m_110661_(Surface.f_110110_)
                .m_110687_(Surface.f_110114_)
                .m_110691_(false));
  }
}
