// Stand-in for Minecraft 1.20.1: net.minecraft.world.phys.AABB, as the mod uses it. Not the real class: axis-aligned box with real arithmetic.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    public final double f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_; // minX minY minZ maxX maxY maxZ

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        f_82288_ = Math.min(x1, x2); f_82289_ = Math.min(y1, y2); f_82290_ = Math.min(z1, z2);
        f_82291_ = Math.max(x1, x2); f_82292_ = Math.max(y1, y2); f_82293_ = Math.max(z1, z2);
    }
    public AABB(Vec3 a, Vec3 b) { this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_); }
    public AABB(BlockPos a, BlockPos b) { this(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_()); }
    public AABB(BlockPos p) { this(p.m_123341_(), p.m_123342_(), p.m_123343_(), p.m_123341_() + 1, p.m_123342_() + 1, p.m_123343_() + 1); }

    public static AABB m_82321_(net.minecraft.world.level.levelgen.structure.BoundingBox b) { return new AABB(b.m_162395_(), b.m_162396_(), b.m_162398_(), b.m_162399_() + 1, b.m_162400_() + 1, b.m_162401_() + 1); } // of
    public static AABB m_165882_(Vec3 c, double w, double h, double d) { // ofSize
        return new AABB(c.f_82479_ - w / 2, c.f_82480_ - h / 2, c.f_82481_ - d / 2, c.f_82479_ + w / 2, c.f_82480_ + h / 2, c.f_82481_ + d / 2);
    }

    public double m_82362_() { return f_82291_ - f_82288_; } // getXsize
    public double m_82376_() { return f_82292_ - f_82289_; } // getYsize
    public double m_82385_() { return f_82293_ - f_82290_; } // getZsize
    public double m_82309_() { return (m_82362_() + m_82376_() + m_82385_()) / 3.0; } // getSize
    public Vec3 getCenter() { return m_82399_(); }
    public double m_272282_(Vec3 v) { // distanceToSqr: from the nearest point of the box
        double dx = Math.max(Math.max(f_82288_ - v.f_82479_, v.f_82479_ - f_82291_), 0), dy = Math.max(Math.max(f_82289_ - v.f_82480_, v.f_82480_ - f_82292_), 0), dz = Math.max(Math.max(f_82290_ - v.f_82481_, v.f_82481_ - f_82293_), 0);
        return dx * dx + dy * dy + dz * dz;
    }
    public Vec3 m_82399_() { return new Vec3((f_82288_ + f_82291_) / 2, (f_82289_ + f_82292_) / 2, (f_82290_ + f_82293_) / 2); } // getCenter
    public double m_82340_(Direction.Axis a) { return a.m_6150_(f_82288_, f_82289_, f_82290_); } // min
    public double m_82374_(Direction.Axis a) { return a.m_6150_(f_82291_, f_82292_, f_82293_); } // max

    public AABB m_82377_(double x, double y, double z) { return new AABB(f_82288_ - x, f_82289_ - y, f_82290_ - z, f_82291_ + x, f_82292_ + y, f_82293_ + z); } // inflate
    public AABB m_82400_(double d) { return m_82377_(d, d, d); } // inflate
    public AABB inflate(double d) { return m_82400_(d); }
    public AABB m_82406_(double d) { return m_82400_(-d); } // deflate
    public AABB m_82386_(double x, double y, double z) { return new AABB(f_82288_ + x, f_82289_ + y, f_82290_ + z, f_82291_ + x, f_82292_ + y, f_82293_ + z); } // move
    public AABB m_82383_(Vec3 v) { return m_82386_(v.f_82479_, v.f_82480_, v.f_82481_); } // move
    public AABB m_82338_(BlockPos p) { return m_82386_(p.m_123341_(), p.m_123342_(), p.m_123343_()); } // move
    public AABB m_82363_(double x, double y, double z) { // expandTowards
        return new AABB(x < 0 ? f_82288_ + x : f_82288_, y < 0 ? f_82289_ + y : f_82289_, z < 0 ? f_82290_ + z : f_82290_,
                x > 0 ? f_82291_ + x : f_82291_, y > 0 ? f_82292_ + y : f_82292_, z > 0 ? f_82293_ + z : f_82293_);
    }
    public AABB m_82369_(Vec3 v) { return m_82363_(v.f_82479_, v.f_82480_, v.f_82481_); } // expandTowards
    public AABB m_82367_(AABB o) { // minmax
        return new AABB(Math.min(f_82288_, o.f_82288_), Math.min(f_82289_, o.f_82289_), Math.min(f_82290_, o.f_82290_),
                Math.max(f_82291_, o.f_82291_), Math.max(f_82292_, o.f_82292_), Math.max(f_82293_, o.f_82293_));
    }
    public AABB m_82323_(AABB o) { // intersect
        return new AABB(Math.max(f_82288_, o.f_82288_), Math.max(f_82289_, o.f_82289_), Math.max(f_82290_, o.f_82290_),
                Math.min(f_82291_, o.f_82291_), Math.min(f_82292_, o.f_82292_), Math.min(f_82293_, o.f_82293_));
    }
    public boolean m_82314_(double x1, double y1, double z1, double x2, double y2, double z2) { // intersects
        return f_82288_ < x2 && f_82291_ > x1 && f_82289_ < y2 && f_82292_ > y1 && f_82290_ < z2 && f_82293_ > z1;
    }
    public boolean m_82381_(AABB o) { return m_82314_(o.f_82288_, o.f_82289_, o.f_82290_, o.f_82291_, o.f_82292_, o.f_82293_); } // intersects
    public boolean intersects(AABB o) { return m_82381_(o); }
    public boolean m_82393_(double x, double y, double z) { return x >= f_82288_ && x < f_82291_ && y >= f_82289_ && y < f_82292_ && z >= f_82290_ && z < f_82293_; } // contains
    public boolean m_82390_(Vec3 v) { return m_82393_(v.f_82479_, v.f_82480_, v.f_82481_); } // contains

    // slab test of the segment from->to: the first point where it enters the box
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) { // clip
        // If the segment starts inside the box, this stub returns the start point, while
        // Minecraft's clip looks only for a face crossed ahead of the start and gives empty.
        double[] t = {0, 1};
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        if (!slab(from.f_82479_, dx, f_82288_, f_82291_, t) || !slab(from.f_82480_, dy, f_82289_, f_82292_, t) || !slab(from.f_82481_, dz, f_82290_, f_82293_, t)) return Optional.empty();
        return Optional.of(from.m_82520_(dx * t[0], dy * t[0], dz * t[0]));
    }
    private static boolean slab(double o, double d, double min, double max, double[] t) {
        if (Math.abs(d) < 1.0E-12) return o >= min && o <= max;
        double a = (min - o) / d, b = (max - o) / d;
        t[0] = Math.max(t[0], Math.min(a, b)); t[1] = Math.min(t[1], Math.max(a, b));
        return t[0] <= t[1];
    }

    /**
     * Coordinates are compared with ==, so 0.0 equals -0.0 and NaN never matches, while Minecraft
     * compares each one with Double.compare.
     */
    @Override public boolean equals(Object o) {
        return o instanceof AABB b && b.f_82288_ == f_82288_ && b.f_82289_ == f_82289_ && b.f_82290_ == f_82290_ && b.f_82291_ == f_82291_ && b.f_82292_ == f_82292_ && b.f_82293_ == f_82293_;
    }
    @Override public int hashCode() { return java.util.Arrays.hashCode(new double[] {f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_}); }
    @Override public String toString() { return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]"; }
}
