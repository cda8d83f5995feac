/*
 * Wraps a VertexConsumer to recolour each vertex as it is finished, holding position, colour, UV,
 * overlay and normal until m_5752_ is called. It then darkens the colour by the normal's direction
 * and by a sine wave that moves with the time given at construction. It forwards everything to the
 * wrapped consumer and resets the per-vertex values. The wave runs along the pose-local position
 * when the pose matrix can be inverted, otherwise along UV.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class SusanooSurfaceVertices implements VertexConsumer {
  private final VertexConsumer out;
  private final Matrix4f inverse;
  private final float time;
  private double x, y, z;
  private float u, v, nx, ny = 1, nz;
  private int red = 255, green = 255, blue = 255, alpha = 255;
  private int overlayU, overlayV, lightU, lightV;
  private boolean defaultColor;

  private SusanooSurfaceVertices(
      final VertexConsumer out, final Matrix4f pose, final float time) {
    this.out = out;
    this.time = time;
    // A near-zero determinant leaves inverse null, and the wave then runs along UV.
    this.inverse =
        pose != null && Math.abs(pose.determinant()) > 1.0e-8F
            ? new Matrix4f(pose).invert()
            : null;
  }

  public static VertexConsumer wrap(
      final VertexConsumer out, final Matrix4f pose, final float time) {
    // An already wrapped consumer is returned as is, so shading is never applied twice.
    return out instanceof SusanooSurfaceVertices ? out : new SusanooSurfaceVertices(out, pose, time);
  }

  @Override
  public VertexConsumer m_5483_(final double x, final double y, final double z) {
    this.x = x; this.y = y; this.z = z; return this;
  }

  @Override
  public VertexConsumer m_6122_(
      final int red, final int green, final int blue, final int alpha) {
    this.red = red; this.green = green; this.blue = blue; this.alpha = alpha; return this;
  }

  @Override
  public VertexConsumer m_7421_(final float u, final float v) {
    this.u = u; this.v = v; return this;
  }

  @Override
  public VertexConsumer m_7122_(final int u, final int v) {
    overlayU = u; overlayV = v; return this;
  }

  @Override
  public VertexConsumer m_7120_(final int u, final int v) {
    lightU = u; lightV = v; return this;
  }

  @Override
  public VertexConsumer m_5601_(final float x, final float y, final float z) {
    nx = x; ny = y; nz = z; return this;
  }

  @Override
  public void m_7404_(final int red, final int green, final int blue, final int alpha) {
    // A colour set here is kept for later vertices until m_141991_ clears the flag.
    defaultColor = true; m_6122_(red, green, blue, alpha);
  }

  @Override
  public void m_141991_() { defaultColor = false; }

  @Override
  public void m_5752_() {
    float coordinate = v * 6F + u * 1.7F;
    if (inverse != null) {
      // The received position goes through the inverse of the construction-time pose, so the wave
      // runs over that pose's local space.
      final Vector3f local =
          inverse.transformPosition(new Vector3f((float) x, (float) y, (float) z));
      coordinate = local.y * 3F + local.x * 0.45F;
    }
    final float wave = 0.5F + 0.5F * (float) Math.sin(coordinate - time * 0.045F);
    // Darken slightly by normal direction and by a wave travelling over the surface.
    final float face = 0.94F + 0.06F * Math.max(0F, ny * 0.70F - nz * 0.30F);
    // Example: normal (0, 1, 0) gives face 0.982; at the wave's low point shade is 0.8838, turning
    // red 255 into 225. Alpha is passed on unchanged, and light is always sent as (240, 240).
    final float shade = Math.min(1F, face * (0.90F + 0.10F * wave));
    out.m_5483_(x, y, z).m_6122_(
            Math.round(red * shade), Math.round(green * shade), Math.round(blue * shade), alpha)
        .m_7421_(u, v).m_7122_(overlayU, overlayV).m_7120_(240, 240).m_5601_(nx, ny, nz).m_5752_();
    // Per-vertex values go back to their defaults so nothing leaks into the next vertex, except a
    // colour set through m_7404_.
    if (!defaultColor) red = green = blue = alpha = 255;
    u = v = nx = nz = 0F; ny = 1F; overlayU = overlayV = lightU = lightV = 0;
  }
}
