/*
 * Builds a wave as ROWS rows of SEGMENTS quads in unit space, with a sine-animated top edge, and
 * places it in the world along a flattened direction. search gives a loose box around every
 * possible pose, while frame samples the wave over an age range into a list of world-space
 * triangles. Frame.intersects then runs a separating axis test per triangle and stops at the first
 * overlap. Unit x maps to the sideways axis, y to world up and z to the forward axis, all
 * multiplied by scale.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Deterministic wave geometry built from rows of quads whose top edge follows a sine curve.
 * Hits are checked with exact triangle-AABB tests rather than sampled bounding boxes.
 */
public final class BijuuWaveGeometry {
  public static final int TICKS = 16;
  public static final int ROWS = 3;
  /**
   * With 16 segments, each spans 2/16 = 0.125 of the unit width from -1 to 1.
   */
  public static final int SEGMENTS = TICKS;
  private static final double EPSILON = 1.0E-7;

  private BijuuWaveGeometry() {}

  /** One quad of the wave in unit space at the given age; x runs sideways, y is height, z runs forward. */
  public static Vec3[] quad(int row, int segment, double frame) {
    // Example: segment 0 runs from x -1.0 to -0.875, segment 15 from 0.875 to 1.0.
    double x0 = -1.0 + segment * (2.0 / SEGMENTS), x1 = x0 + 2.0 / SEGMENTS;
    // Rows start 0.22 apart and are 0.15 deep, so row 2 ends at z 0.59, the forward extent used in
    // search.
    double z0 = row * 0.22, z1 = z0 + 0.15;
    // The near edge follows the sine height while the far edge sits fixed at -0.25, so each quad
    // slopes down as it goes forward.
    return new Vec3[] { new Vec3(x0, height(x0, row, frame), z0), new Vec3(x1, height(x1, row, frame), z0),
        new Vec3(x1, -0.25, z1), new Vec3(x0, -0.25, z1) };
  }

  private static double height(double t, int row, double frame) {
    // The sine is scaled by 0.15, so heights stay within -0.15 to 0.15 for any age; at t 0, row 0,
    // frame 0 the height is 0.
    return Math.sin(t * 3.0 + frame * 0.18 - row) * 0.15;
  }

  /** Conservative AABB around the whole wave, for use before exact triangle tests. */
  public static AABB search(Vec3 origin, Vec3 direction, double scale) {
    // A negative scale is clamped to zero, which shrinks the box to the origin padded by EPSILON.
    double s = Math.max(0.0, scale);
    Vec3 forward = forward(direction);
    // Forward rotated a quarter turn about the vertical; forward (0,0,1) gives lateral (1,0,0).
    Vec3 lateral = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
    AABB bounds = new AABB(origin, origin);
    // Eight corners at lateral -1 and 1, forward 0 and 0.59, height -0.25 and 0.15 enclose every
    // quad vertex for any age, because the sine height never leaves the ±0.15 band.
    for (int side : new int[] { -1, 1 }) {
      for (double x : new double[] { 0.0, 0.59 }) {
        for (double y : new double[] { -0.25, 0.15 }) {
          Vec3 point = origin.m_82549_(lateral.m_82490_(side * s)).m_82549_(forward.m_82490_(x * s))
              .m_82520_(0.0, y * s, 0.0);
          bounds = bounds.m_82367_(new AABB(point, point));
        }
      }
    }
    return bounds.m_82400_(EPSILON);
  }

  public static Frame frame(Vec3 origin, Vec3 direction, double scale, double start, double end) {
    List<Triangle> triangles = new ArrayList<>();
    Vec3 forward = forward(direction);
    Vec3 lateral = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
    // Four samples per unit of age, at least one. Example: start 0, end 2.5 gives ceil(10) = 10,
    // so 11 ages including both ends and 11 * 3 * 16 * 2 = 1056 triangles.
    int samples = Math.max(1, (int) Math.ceil(Math.abs(end - start) * 4.0));
    for (int sample = 0; sample <= samples; sample++) {
      double frame = start + (end - start) * sample / samples;
      for (int row = 0; row < ROWS; row++) {
        for (int column = 0; column < SEGMENTS; column++) {
          Vec3[] quad = quad(row, column, frame);
          for (int i = 0; i < 4; i++) {
            Vec3 local = quad[i].m_82490_(scale);
            quad[i] = origin.m_82549_(lateral.m_82490_(local.f_82479_))
                .m_82520_(0.0, local.f_82480_, 0.0).m_82549_(forward.m_82490_(local.f_82481_));
          }
          // Each quad is split along its quad[0] to quad[2] diagonal into two triangles.
          triangles.add(new Triangle(quad[0], quad[1], quad[2]));
          triangles.add(new Triangle(quad[0], quad[2], quad[3]));
        }
      }
    }
    return new Frame(triangles);
  }

  private static Vec3 forward(Vec3 direction) {
    Vec3 flat = direction.m_82542_(1.0, 0.0, 1.0);
    // A vertical or zero direction has no horizontal part, so +z is used instead of normalising a
    // near-zero vector.
    return flat.m_82556_() > EPSILON ? flat.m_82541_() : new Vec3(0.0, 0.0, 1.0);
  }

  /** The wave's triangles sampled across an age range. */
  public static final class Frame {
    private final List<Triangle> triangles;
    private Frame(List<Triangle> triangles) { this.triangles = triangles; }
    public boolean intersects(AABB target) {
      for (Triangle triangle : triangles) if (triangle.intersects(target)) return true;
      return false;
    }
  }

  private static final class Triangle {
    final Vec3 a, b, c;
    final AABB bounds;
    /**
     * One face normal plus three edges crossed with three box axes gives ten candidate axes.
     */
    final List<Vec3> axes = new ArrayList<>(10);

    Triangle(Vec3 a, Vec3 b, Vec3 c) {
      this.a = a; this.b = b; this.c = c;
      // Padded bounds give a cheap early rejection and also cover the three box-axis tests the SAT
      // list leaves out.
      bounds = new AABB(a, b).m_82367_(new AABB(c, c)).m_82400_(EPSILON);
      Vec3 ab = b.m_82546_(a), bc = c.m_82546_(b), ca = a.m_82546_(c);
      axes.add(ab.m_82537_(bc));
      for (Vec3 edge : List.of(ab, bc, ca)) {
        axes.add(edge.m_82537_(new Vec3(1, 0, 0)));
        axes.add(edge.m_82537_(new Vec3(0, 1, 0)));
        axes.add(edge.m_82537_(new Vec3(0, 0, 1)));
      }
    }

    // Separating axis test: the triangle normal and edge-by-box-axis cross products.
    boolean intersects(AABB target) {
      if (!bounds.m_82381_(target)) return false;
      Vec3 center = target.m_82399_();
      double hx = target.m_82362_() / 2.0, hy = target.m_82376_() / 2.0, hz = target.m_82385_() / 2.0;
      for (Vec3 axis : axes) {
        // Cross products of an edge parallel to a box axis come out near zero and carry no
        // direction, so they are skipped.
        if (axis.m_82556_() < 1e-16) continue;
        double ta = a.m_82526_(axis), tb = b.m_82526_(axis), tc = c.m_82526_(axis);
        double min = Math.min(ta, Math.min(tb, tc)), max = Math.max(ta, Math.max(tb, tc));
        double c0 = center.m_82526_(axis);
        // Half-extents projected onto the axis give the box's reach from its centre along that
        // axis.
        double radius = Math.abs(axis.f_82479_) * hx + Math.abs(axis.f_82480_) * hy
            + Math.abs(axis.f_82481_) * hz;
        // A gap on any one axis proves the shapes apart; EPSILON makes contact that just touches
        // count as a hit.
        if (max < c0 - radius - EPSILON || min > c0 + radius + EPSILON) return false;
      }
      return true;
    }
  }
}
