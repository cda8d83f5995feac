/*
 * Builds the Yin Release shapes from stretched spheres, tubes and a few quads, all written to the
 * one vertex consumer it is given. render picks the geometry by shape and composes it from two
 * helpers: lump for scaled spheres and stroke for tubes in the current pose. Time drives the
 * motion in several shapes through sine phases and a modulo fall. Some parts divide alpha by 2 or
 * 4 to stay translucent, and shapes with no case draw nothing.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.JutsuVisuals;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class YinReleaseRenderer {
  private static final int INK = 0x14131b;
  private static final int PAPER = 0xeee4d0;
  private static final int GHOST = 0x9d85ba;

  private YinReleaseRenderer() {}

  /**
   * Moves to (x, y, z) and scales by (sx, sy, sz) inside its own pose push before drawing a
   * radius-1 sphere, so the result is an ellipsoid with those semi-axes and the caller's pose is
   * left unchanged.
   */
  private static void lump(PoseStack p, VertexConsumer out, double x, double y, double z,
                           float sx, float sy, float sz, int color, int alpha) {
    p.m_85836_(); p.m_85837_(x, y, z); p.m_85841_(sx, sy, sz);
    JutsuEffectRenderer.sphere(out, p.m_85850_().m_252922_(), Vec3.f_82478_, 1.0D, color, alpha); p.m_85849_();
  }

  private static void stroke(PoseStack p, VertexConsumer out, Vec3 a, Vec3 b,
                             double width, int color, int alpha) {
    JutsuEffectRenderer.tube(out, p.m_85850_().m_252922_(), a, b, width, color, alpha);
  }

  public static void render(PoseStack p, VertexConsumer out, JutsuVisuals.Shape shape,
                            int alpha, float time) {
    Matrix4f m = p.m_85850_().m_252922_();
    switch (shape) {
      // A straight tube, 2 units long along z.
      case SHADOW_TENDRIL -> stroke(p, out, Vec3.f_82478_, new Vec3(0, 0, 2), 0.08D, INK, alpha);
      case YIN_CHAINS -> {
        // There are three rings at y -0.45, 0 and 0.45. Each ring has 12 spans of 30 degrees at
        // radius 0.55, and each span draws an upper rail, a lower rail and one upright at its
        // start, for 108 strokes in all.
        for (int layer = 0; layer < 3; layer++) for (int i = 0; i < 12; i++) {
          double a = i * Math.PI / 6.0D, b = a + Math.PI / 6.0D, y = (layer - 1) * 0.45D;
          Vec3 from = new Vec3(Math.cos(a) * 0.55D, y, Math.sin(a) * 0.55D);
          Vec3 to = new Vec3(Math.cos(b) * 0.55D, y, Math.sin(b) * 0.55D);
          stroke(p, out, from.m_82520_(0, .045, 0), to.m_82520_(0, .045, 0), .018D, GHOST, alpha);
          stroke(p, out, from.m_82520_(0, -.045, 0), to.m_82520_(0, -.045, 0), .018D, GHOST, alpha);
          stroke(p, out, from.m_82520_(0, -.045, 0), from.m_82520_(0, .045, 0), .018D, GHOST, alpha);
        }
      }
      case YIN_TOAD -> {
        int skin = 0x758953, pale = 0xa2ad73;
        lump(p, out, 0, .38, 0, .50F, .40F, .55F, skin, alpha);
        lump(p, out, 0, .48, .40, .48F, .25F, .30F, pale, alpha);
        // The sine term makes this lump's height swing between 0.08 and 0.16.
        lump(p, out, 0, .31, .57, .25F, (float) (.12D + Math.sin(time * .30D) * .04D),
             .10F, 0xddd6aa, alpha);
        // s = -1 and s = 1 mirror each part across x = 0. The three toe strokes fan from x = s*0.5
        // to s*0.4, s*0.5 and s*0.6 at z = 0.8.
        for (int s : new int[] {-1, 1}) {
          lump(p, out, s * .30, .73, .42, .14F, .16F, .12F, 0xb5b483, alpha);
          lump(p, out, s * .30, .75, .53, .08F, .035F, .025F, INK, alpha);
          lump(p, out, s * .45, .18, -.18, .25F, .18F, .30F, 0x657649, alpha);
          stroke(p, out, new Vec3(s * .35, .4, .3), new Vec3(s * .5, .03, .6), .08D, skin, alpha);
          for (int toe = 0; toe < 3; toe++) stroke(p, out, new Vec3(s * .5, .03, .6),
              new Vec3(s * (.4 + toe * .1), .03, .8), .025D, skin, alpha);
        }
      }
      case INK_BEAST -> {
        lump(p, out, 0, .55, 0, .32F, .36F, .65F, PAPER, alpha);
        lump(p, out, 0, .85, .60, .33F, .30F, .32F, PAPER, alpha);
        for (int s : new int[] {-1, 1}) {
          lump(p, out, s * .23, 1.10, .56, .10F, .13F, .08F, INK, alpha);
          lump(p, out, s * .15, .91, .86, .04F, .04F, .025F, INK, alpha);
          for (int z = 0; z < 2; z++) {
            double zz = z == 0 ? -.40D : .45D;
            // A phase offset of z*PI makes the rear leg (z -0.40) and the front leg (z 0.45) lift
            // in opposite phase, and +s desynchronises the two sides. The lift ranges over ±0.2.
            double lift = Math.sin(time * .45D + z * Math.PI + s) * .2D;
            stroke(p, out, new Vec3(s * .24, .60, zz), new Vec3(s * .28, .08, zz + lift),
                   .11D, INK, alpha);
          }
          for (int i = 0; i < 5; i++) stroke(p, out, new Vec3(s * .12, .86, -.45 + i * .22),
              new Vec3(s * .31, .40, -.35 + i * .22), .025D, INK, alpha);
        }
        // The tail tip sways in x by ±0.35 as time advances.
        stroke(p, out, new Vec3(0, .65, -.60), new Vec3(Math.sin(time * .15D) * .35D, .9, -1.15),
               .06D, INK, alpha);
        lump(p, out, 0, .75, .91, .10F, .07F, .04F, INK, alpha);
      }
      case INK_GOD, YIN_ECHO -> {
        int color = shape == JutsuVisuals.Shape.INK_GOD ? INK : GHOST;
        // The same figure serves both shapes: YIN_ECHO uses GHOST at half alpha (integer division,
        // so 255 gives 127).
        int a = shape == JutsuVisuals.Shape.INK_GOD ? alpha : alpha / 2;
        lump(p, out, 0, 1.25, 0, .46F, .65F, .30F, color, a);
        lump(p, out, 0, 2.0, 0, .30F, .34F, .27F, color, a);
        for (int s : new int[] {-1, 1}) {
          stroke(p, out, new Vec3(s * .20, .8, 0), new Vec3(s * .32, .05, 0), .18D, color, a);
          // reach runs from 0 to 0.9, so each fist moves between z 0.35 and 1.25; the +s phase
          // keeps the two arms out of step.
          double reach = (.5D + .5D * Math.sin(time * .25D + s)) * .9D;
          Vec3 fist = new Vec3(s * .7, 1.4, .35 + reach); stroke(p, out, new Vec3(s * .4, 1.65, 0),
              fist, .18D, color, a);
          lump(p, out, fist.f_82479_, fist.f_82480_, fist.f_82481_, .24F, .25F, .25F, color, a);
          stroke(p, out, new Vec3(s * .07, 2.05, .27), new Vec3(s * .20, 2.08, .24), .025D, PAPER, a);
        }
        stroke(p, out, new Vec3(-.12, 1.86, .25), new Vec3(.12, 1.86, .25), .025D, PAPER, a);
      }
      case INK_SCROLL -> {
        // The sheet spans x from -1 to 1 and z from -0.65 to 0.65, with a roller at each x end.
        JutsuEffectRenderer.quad(out, m, new Vec3(-1, .04, -.65), new Vec3(-1, .04, .65),
            new Vec3(1, .04, .65), new Vec3(1, .04, -.65), PAPER, alpha);
        for (int end : new int[] {-1, 1})
          stroke(p, out, new Vec3(end, .08, -.75), new Vec3(end, .08, .75), .09D, 0x604732, alpha);
        for (int i = 0; i < 9; i++) stroke(p, out, new Vec3(-.7 + i * .17, .05, -.4),
            new Vec3(-.6 + i * .17, .05, .35 * Math.sin(i * 2.0)), .025D, INK, alpha);
      }
      case INK_CLOUD -> {
        for (int i = 0; i < 9; i++) {
          // Steps of 2.4 rad spread the nine puffs around a 0.65 radius, and the time term turns
          // the ring slowly.
          double a = i * 2.4D + time * .015D;
          lump(p, out, Math.cos(a) * .65, Math.sin(i * 1.4D + time * .03D) * .30,
               Math.sin(a) * .65, .55F, .40F, .50F, INK, alpha / 4);
        }
      }
      case YIN_FEATHERS -> {
        for (int i = 0; i < 12; i++) {
          double angle = i * 2.4D;
          double x = Math.cos(angle) * .9 + Math.sin(time * .05D + i) * .1, z = Math.sin(angle) * .9;
          // The modulo makes each feather fall from y 0.5 to y -1.3 and then restart. The i*0.17
          // term staggers the feathers, so they do not all drop together.
          double fall = (time * .025D + i * .17D) % 1.8D; double y = .5 - fall;
          Vec3 center = new Vec3(x, y, z), tip = center.m_82520_(.12, .28, .03D);
          stroke(p, out, center, tip, .009D, PAPER, alpha);
          for (int j = 1; j < 5; j++) {
            // The four barb pairs sit at 1/5 to 4/5 of the way from center to tip.
            Vec3 d = center.m_165921_(tip, j / 5.0D);
            stroke(p, out, d, d.m_82520_(.07, .02, 0), .013D, PAPER, alpha);
            stroke(p, out, d, d.m_82520_(-.06, .06, 0), .013D, PAPER, alpha);
          }
        }
      }
      case YIN_TREE -> {
        stroke(p, out, new Vec3(0, 0, -.3), new Vec3(0, 2.3, -.3), .22D, 0x51413d, alpha);
        for (int i = 0; i < 7; i++) {
          // Branches leave the trunk from y 0.7 to 1.9. They end on an ellipse of 1 in x and 0.7
          // in z, each with a half-alpha foliage lump 0.3 above the tip.
          double a = i * 2.4D; Vec3 branch = new Vec3(0, .7 + i * .20, -.3);
          Vec3 top = new Vec3(Math.cos(a), 1.1 + i * .22, Math.sin(a) * .7D);
          stroke(p, out, branch, top, .08D, 0x51413d, alpha);
          lump(p, out, top.f_82479_, top.f_82480_ + .3D, top.f_82481_, .45F, .3F, .4F, 0x385444, alpha / 2);
        }
        for (int i = 0; i < 16; i++) {
          // i*PI/4 repeats every 8 steps, so the 16 strokes make two turns of radius 0.35, rising
          // 0.065 per step from y 0.2.
          double a = i * Math.PI / 4.0D;
          stroke(p, out, new Vec3(Math.cos(a) * .35D, .2 + i * .065D, Math.sin(a) * .35D),
             new Vec3(Math.cos(a + .8D) * .35D, .265 + i * .065D, Math.sin(a + .8D) * .35D),
             .04D, 0x51413d, alpha);
        }
      }
      case YIN_EYE -> {
        // Three flattened lumps step forward in z (0, 0.12, 0.20), so each inner layer sits in
        // front of the one behind it.
        lump(p, out, 0, 0, 0, 1F, .45F, .12F, 0xc3a7c9, alpha / 2);
        lump(p, out, 0, 0, .12, .25F, .35F, .08F, 0x842d47, alpha);
        lump(p, out, 0, 0, .20, .08F, .28F, .03F, INK, alpha);
      }
      case YIN_SCENERY -> {
        for (int t = 0; t < 4; t++) {
          // For t = 0..3, the frames step back 0.7 in z and narrow from a half-width w of 1.0 down
          // to 0.7. Each frame has two 1.7-high posts, a crossbar and a faint sloped ground quad.
          double z = t * .7D, w = 1.0D - t * .10D;
          stroke(p, out, new Vec3(-w, 0, z), new Vec3(-w, 1.7D, z), .045D, GHOST, alpha / 2);
          stroke(p, out, new Vec3(w, 0, z), new Vec3(w, 1.7D, z), .045D, GHOST, alpha / 2);
          stroke(p, out, new Vec3(-w, 1.7D, z), new Vec3(w, 1.7D, z), .045D, GHOST, alpha / 2);
          JutsuEffectRenderer.quad(out, m, new Vec3(-w, 0, z), new Vec3(w, 0, z),
              new Vec3(w, .1D, z + .35D), new Vec3(-w, .1D, z + .35D), GHOST, alpha / 4);
        }
      }
      default -> {}
    }
  }
}
