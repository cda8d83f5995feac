/*
 * Renders the Onmyo effect shapes, which supports recognises by the enum name prefix. render
 * handles the four seal shapes by placing them on the face of a live entity found through
 * refreshEntity, draws the other shapes at the effect origin, and then passes the to-minus-from
 * vector, the color, the time and the age/ticks fraction to mesh. mesh builds each shape from
 * JutsuEffectRenderer tubes, rings, spheres and crystals. Chain shapes use link to draw
 * alternately turned oval links.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.JutsuVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Onmyodo jutsu vocabulary. */
public final class YinYangReleaseRenderer {
  private YinYangReleaseRenderer() {}

  public static boolean supports(JutsuVisuals.Shape shape) {
    return shape.name().startsWith("ONMYO_");
  }

  /**
   * Returns false only for shapes without the ONMYO_ prefix, so the caller can try another
   * renderer. Every supported shape returns true, even when nothing is drawn.
   */
  static boolean render(PoseStack pose, VertexConsumer out, JutsuVisuals.Effect e, float age, float time, float partial) {
    if (!supports(e.shape())) return false;
    boolean attached = switch (e.shape()) {
      case ONMYO_SEAL, ONMYO_UNSEAL, ONMYO_SUPPRESSION, ONMYO_CONTRACT -> true;
      default -> false;
    };
    if (attached) {
      // Seal marks are drawn on the surface of the entity they are placed on.
      Entity anchor = Minecraft.m_91087_().f_91073_.m_6815_(e.refreshEntity());
      // A missing or failed anchor skips drawing but still counts as handled.
      if (anchor == null || !anchor.m_6084_()) return true;
      // Offset from the effect origin to the anchor at half its m_20206_ height, interpolated by
      // partial.
      Vec3 local = anchor.m_20318_(partial).m_82520_(0,
          anchor.m_20206_() * .5D, 0).m_82546_(e.from());
      pose.m_85837_(local.f_82479_, local.f_82480_, local.f_82481_);
      pose.m_252781_(Axis.f_252436_.m_252977_(-anchor.m_146908_()));
      // After turning by the anchor's negated m_146908_, this pushes the mark out by half the
      // m_20205_ width plus 0.025, so it sits just in front of that face.
      pose.m_85837_(0, 0, anchor.m_20205_() * .5D + .025D);
      mesh(pose, out, e.shape(), e.to().m_82546_(e.from()), e.color(), time, age / e.ticks(), e.size());
      return true;
    }
    mesh(pose, out, e.shape(), e.to().m_82546_(e.from()), e.color(), time, age / e.ticks(), e.size());
    return true;
  }

  public static void mesh(PoseStack pose, VertexConsumer out, JutsuVisuals.Shape shape,
                          Vec3 end, int color, float time, float fraction, float size) {
    Matrix4f m = pose.m_85850_().m_252922_();
    switch (shape) {
      case ONMYO_SEAL, ONMYO_UNSEAL, ONMYO_SUPPRESSION, ONMYO_CONTRACT -> {
        // UNSEAL grows and fades over its life: at fraction 0.5 the scale is 1.3 and the alpha is
        // 120, and at fraction 1 the alpha reaches 0. The other seals stay at scale 1 with alpha
        // 245.
        float grow = shape == JutsuVisuals.Shape.ONMYO_UNSEAL ? 1F + fraction * .6F : 1F;
        pose.m_85841_(size * grow, size * grow, size * grow);
        int ink = shape == JutsuVisuals.Shape.ONMYO_UNSEAL ? 0x81edff : 0x251d30;
        int alpha = shape == JutsuVisuals.Shape.ONMYO_UNSEAL ? (int) (240F * (1F - fraction)) : 245;
        for (int i = 0; i < 5; i++) {
          // Five rings sit on a pentagon of radius 0.42, starting straight down at -PI/2. Each has
          // a spoke from radius 0.31 out to 0.496.
          double a = i * Math.PI * 2.0D / 5.0D - Math.PI / 2.0D;
          pose.m_85836_(); pose.m_85837_(Math.cos(a) * .42D, Math.sin(a) * .42D, 0); pose.m_252781_(Axis.f_252529_.m_252977_(90F));
          JutsuEffectRenderer.ring(out, pose.m_85850_().m_252922_(), .095F, .025F, ink, alpha); pose.m_85849_();
          Vec3 b = new Vec3(Math.cos(a) * .31D, Math.sin(a) * .31D, 0);
          JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), b, b.m_82490_(1.6D), .017D, ink, alpha);
        }
        Vec3 p = Vec3.f_82478_;
        // Forty-two segments with angle i*0.3 and radius i*0.005 wind a spiral of about two turns,
        // out to radius 0.21.
        for (int i = 1; i <= 42; i++) { double a = i * .30D, r = i * .005D; Vec3 q=new Vec3(Math.cos(a)*r,Math.sin(a)*r,0); JutsuEffectRenderer.tube(out,pose.m_85850_().m_252922_(),p,q,.014D,ink,alpha); p=q; }
        if (shape == JutsuVisuals.Shape.ONMYO_SUPPRESSION)
          for (int i=0;i<16;i++){ double a=i*Math.PI/8; JutsuEffectRenderer.tube(out,pose.m_85850_().m_252922_(),new Vec3(Math.cos(a)*.57,Math.sin(a)*.57,0),new Vec3(Math.cos(a+.08)*.68,Math.sin(a+.08)*.68,0),.020D,0x391e35,alpha); }
        if (shape == JutsuVisuals.Shape.ONMYO_CONTRACT) {
          // The CONTRACT cross uses a fixed alpha of 220, so it does not fade with fraction.
          JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), new Vec3(-.5,-.5,.01), new Vec3(.5,.5,.01), .035D, 0xe69b47, 220);
          JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), new Vec3(-.5,.5,.01), new Vec3(.5,-.5,.01), .035D, 0xe69b47, 220);
        }
      }
      case ONMYO_ABSORB -> {
        JutsuEffectRenderer.tube(out, m, Vec3.f_82478_, end, .045D, 0x75cff4, 65);
        for (int i = 0; i < 9; i++) {
          // Nine beads spaced 1/9 apart slide along the beam and wrap from end back to start, each
          // wobbling 0.06 off the line.
          double t = (time * .045D + i / 9.0D) % 1.0D;
          Vec3 point = end.m_82490_(t).m_82520_(Math.sin(t * 12 + time * .1D) * .06,Math.cos(t*12+time*.1D)*.06,0);
          JutsuEffectRenderer.sphere(out, m, point, .055D, 0xa9efff, 200);
        }
        JutsuEffectRenderer.sphere(out, m, end, .14D + Math.sin(time*.2D)*.02D, 0xb8f2ff, 100);
      }
      case ONMYO_CHAIN_BIND, ONMYO_CHAIN_STRIKE -> {
        for (int chain = -1; chain <= 1; chain++) {
          Vec3 start = new Vec3(chain * .23D, 0, -.12D), current = start;
          // The link count is five per unit of length, clamped to 8..100: a length of 4 gives 20,
          // a length of 1 gives 8, and a length of 30 gives 100.
          int segments = Math.max(8, Math.min(100, (int) (end.m_82553_() * 5.0D)));
          for (int i = 1; i <= segments; i++) {
            double t = (double) i / segments;
            // The outer chains bow sideways by up to 0.5 at mid-length while the middle chain
            // stays straight, and all three sag by up to 0.2.
            Vec3 next = start.m_165921_(end, t).m_82520_(Math.sin(Math.PI * t) * chain * .5D, -Math.sin(Math.PI * t) * .2D, 0);
            link(pose, out, current, next, i % 2 == 0, color); current = next;
          }
        }
        if (shape == JutsuVisuals.Shape.ONMYO_CHAIN_BIND)
          for (int i = 0; i < 36; i++) {
            // 36 links at 30 degrees each make three turns of radius size around the end, rising
            // 1/30 per link from y -0.6 to 0.6.
            double a = i * Math.PI / 6.0D, b = (i + 1) * Math.PI / 6.0D;
            link(pose, out, end.m_82520_(Math.cos(a) * size, -.6D + i / 30.0D, Math.sin(a) * size),
                end.m_82520_(Math.cos(b) * size, -.6D + (i + 1) / 30.0D, Math.sin(b) * size), i % 2 == 0, color);
          }
        else {
          pose.m_85836_(); pose.m_85837_(end.f_82479_, end.f_82480_, end.f_82481_);
          pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(end.f_82479_, end.f_82481_)));
          pose.m_252781_(Axis.f_252529_.m_252961_((float) -Math.atan2(end.f_82480_, end.m_165924_())));
          JutsuEffectRenderer.crystal(out, pose.m_85850_().m_252922_(), .18F, .55F, color, 245); pose.m_85849_();
        }
      }
      case ONMYO_PILLAR -> {
        for (int strand = 0; strand < 3; strand++) {
          Vec3 prev = new Vec3(0, 0, 0);
          for (int i = 1; i <= 24; i++) {
            // The three strands are 120 degrees apart and wind 7 rad over the height at radius
            // 0.12; time turns the whole helix.
            double t = i / 24.0D, a = t * 7.0D + time * .08D + strand * Math.PI * 2.0D / 3.0D;
            Vec3 next = end.m_82490_(t).m_82520_(Math.cos(a)*.12D,0,Math.sin(a)*.12D);
            JutsuEffectRenderer.tube(out, m, prev, next, .025D, color, 150); prev = next;
          }
        }
        JutsuEffectRenderer.ring(out, m, .35F, .035F, color, 180);
      }
      default -> {}
    }
  }

  private static void link(PoseStack pose, VertexConsumer out, Vec3 a, Vec3 b, boolean turned, int color) {
    // Crossing with the x axis when the direction is nearly vertical (|y| > 0.9), and with y
    // otherwise, keeps the cross product from nearing zero.
    Vec3 t = b.m_82546_(a).m_82541_(), one = t.m_82537_(Math.abs(t.f_82480_) > .9D ? new Vec3(1,0,0) : new Vec3(0,1,0)).m_82541_();
    // Turned links use the perpendicular rotated 90 degrees about the chain direction, so
    // neighbouring links interlock.
    if (turned) one = t.m_82537_(one).m_82541_();
    // The half-length r is 0.65 of the segment, so each oval spans 1.3 segments and overlaps its
    // neighbours. The half-width is fixed at 0.075.
    Vec3 center = a.m_165921_(b, .5D); double r = a.m_82554_(b) * .65D;
    for (int i = 0; i < 8; i++) {
      double first = i*Math.PI/4, second = (i+1)*Math.PI/4;
      Vec3 p1 = center.m_82549_(t.m_82490_(Math.cos(first)*r)).m_82549_(one.m_82490_(Math.sin(first)*.075D));
      Vec3 p2 = center.m_82549_(t.m_82490_(Math.cos(second)*r)).m_82549_(one.m_82490_(Math.sin(second)*.075D));
      JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), p1, p2, .018D, color, 240);
    }
  }
}
