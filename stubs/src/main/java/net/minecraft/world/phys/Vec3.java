// Stand-in for Minecraft 1.20.1: net.minecraft.world.phys.Vec3, as the mod uses it. Not the real class: immutable 3D vector with real arithmetic.
package net.minecraft.world.phys;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import org.joml.Vector3f;

public class Vec3 implements net.minecraft.core.Position {
    public static final Vec3 f_82478_ = new Vec3(0, 0, 0); // ZERO
    public final double f_82479_, f_82480_, f_82481_; // x, y, z
    private final double x, y, z;

    public Vec3(double x, double y, double z) { this.f_82479_ = this.x = x; this.f_82480_ = this.y = y; this.f_82481_ = this.z = z; }
    public Vec3(Vector3f v) { this(v.x(), v.y(), v.z()); }

    public static Vec3 m_82512_(Vec3i p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5); } // atCenterOf
    public static Vec3 atCenterOf(Vec3i p) { return m_82512_(p); }
    public static Vec3 m_82539_(Vec3i p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5); } // atBottomCenterOf
    public static Vec3 m_82528_(Vec3i p) { return new Vec3(p.m_123341_(), p.m_123342_(), p.m_123343_()); } // atLowerCornerOf
    public static Vec3 m_272021_(Vec3i p, double dy) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + dy, p.m_123343_() + 0.5); } // upFromBottomCenterOf
    public static Vec3 m_82498_(float xRot, float yRot) { // directionFromRotation
        // Uses exact Math.cos and Math.sin in double before the cast to float; the game's
        // directionFromRotation reads Mth.cos and Mth.sin, which come from a lookup table, so
        // results can differ slightly from the game's.
        float cy = (float) Math.cos(-yRot * (Math.PI / 180) - Math.PI), sy = (float) Math.sin(-yRot * (Math.PI / 180) - Math.PI);
        float cx = (float) -Math.cos(-xRot * (Math.PI / 180)), sx = (float) Math.sin(-xRot * (Math.PI / 180));
        return new Vec3(sy * cx, sx, cy * cx);
    }

    public Vec3 m_82549_(Vec3 o) { return m_82520_(o.x, o.y, o.z); } // add
    public Vec3 add(Vec3 o) { return m_82549_(o); }
    public Vec3 m_82520_(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); } // add
    public Vec3 add(double dx, double dy, double dz) { return m_82520_(dx, dy, dz); }
    public Vec3 m_82546_(Vec3 o) { return m_82520_(-o.x, -o.y, -o.z); } // subtract
    public Vec3 subtract(Vec3 o) { return m_82546_(o); }
    public Vec3 m_82492_(double dx, double dy, double dz) { return m_82520_(-dx, -dy, -dz); } // subtract
    public Vec3 m_82490_(double f) { return new Vec3(x * f, y * f, z * f); } // scale
    public Vec3 scale(double f) { return m_82490_(f); }
    public Vec3 m_82542_(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); } // multiply
    public Vec3 m_82559_(Vec3 o) { return m_82542_(o.x, o.y, o.z); } // multiply
    public Vec3 m_82548_() { return m_82490_(-1); } // reverse
    public Vec3 m_82541_() { double l = m_82553_(); return l < 1.0E-4 ? f_82478_ : new Vec3(x / l, y / l, z / l); } // normalize
    public Vec3 normalize() { return m_82541_(); }
    public double m_82526_(Vec3 o) { return x * o.x + y * o.y + z * o.z; } // dot
    public Vec3 m_82537_(Vec3 o) { return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); } // cross
    public double m_82553_() { return Math.sqrt(m_82556_()); } // length
    public double length() { return m_82553_(); }
    public double m_82556_() { return x * x + y * y + z * z; } // lengthSqr
    public double lengthSqr() { return m_82556_(); }
    public double m_165924_() { return Math.sqrt(m_165925_()); } // horizontalDistance
    public double m_165925_() { return x * x + z * z; } // horizontalDistanceSqr
    public double m_82557_(Vec3 o) { double dx = o.x - x, dy = o.y - y, dz = o.z - z; return dx * dx + dy * dy + dz * dz; } // distanceToSqr
    public double distanceToSqr(Vec3 o) { return m_82557_(o); }
    public double m_82531_(double ox, double oy, double oz) { double dx = ox - x, dy = oy - y, dz = oz - z; return dx * dx + dy * dy + dz * dz; } // distanceToSqr
    public double m_82554_(Vec3 o) { return Math.sqrt(m_82557_(o)); } // distanceTo
    public double distanceTo(Vec3 o) { return m_82554_(o); }
    public boolean m_82509_(Vec3 o, double d) { return m_82557_(o) < d * d; } // closerThan
    public Vec3 m_165921_(Vec3 to, double t) { return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t); } // lerp
    /**
     * Rotates with exact Math.cos and Math.sin, as do xRot and zRot below; the game's versions
     * take the sine and cosine from Mth's lookup table as floats, so results can differ slightly.
     */
    public Vec3 m_82524_(float a) { double c = Math.cos(a), s = Math.sin(a); return new Vec3(x * c + z * s, y, z * c - x * s); } // yRot
    public Vec3 m_82496_(float a) { double c = Math.cos(a), s = Math.sin(a); return new Vec3(x, y * c + z * s, z * c - y * s); } // xRot
    public Vec3 m_82535_(float a) { double c = Math.cos(a), s = Math.sin(a); return new Vec3(x * c + y * s, y * c - x * s, z); } // zRot
    public Vec3 m_193103_(Direction.Axis axis, double v) { return new Vec3(axis == Direction.Axis.X ? v : x, axis == Direction.Axis.Y ? v : y, axis == Direction.Axis.Z ? v : z); } // with
    public double m_82507_(Direction.Axis axis) { return axis.m_6150_(x, y, z); } // get
    @Override public double m_7096_() { return x; }
    @Override public double m_7098_() { return y; }
    @Override public double m_7094_() { return z; }
    public Vector3f m_252839_() { return new Vector3f((float) x, (float) y, (float) z); } // toVector3f

    /**
     * Compares with ==, so 0.0 equals -0.0 and NaN never equals itself; the game's Vec3 compares
     * each coordinate with Double.compare, which tells the two zeros apart and matches NaN with
     * NaN.
     */
    @Override public boolean equals(Object o) { return o instanceof Vec3 v && v.x == x && v.y == y && v.z == z; }
    @Override public int hashCode() { return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z); }
    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
