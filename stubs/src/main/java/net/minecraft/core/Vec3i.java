// Stand-in for Minecraft 1.20.1: net.minecraft.core.Vec3i, as the mod uses it. Not the real class.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    private int x, y, z;
    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
    public int m_123341_() { return x; }
    public int m_123342_() { return y; }
    public int m_123343_() { return z; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    protected Vec3i m_142451_(int x) { this.x = x; return this; }
    protected Vec3i m_142448_(int y) { this.y = y; return this; }
    protected Vec3i m_142443_(int z) { this.z = z; return this; }
    public Vec3i m_7918_(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz); }
    public Vec3i m_121955_(Vec3i o) { return m_7918_(o.x, o.y, o.z); }
    public Vec3i m_121996_(Vec3i o) { return m_7918_(-o.x, -o.y, -o.z); }
    public Vec3i m_5484_(Direction d, int n) { return n == 0 ? this : new Vec3i(x + d.m_122429_() * n, y + d.m_122430_() * n, z + d.m_122431_() * n); }
    public Vec3i m_7494_() { return m_6630_(1); }
    public Vec3i m_6630_(int n) { return m_5484_(Direction.UP, n); }
    public Vec3i m_7495_() { return m_6625_(1); }
    public Vec3i m_6625_(int n) { return m_5484_(Direction.DOWN, n); }
    public double m_123331_(Vec3i o) { return m_203193_(o.x, o.y, o.z); }
    public double m_203193_(double px, double py, double pz) { double dx = x - px, dy = y - py, dz = z - pz; return dx * dx + dy * dy + dz * dz; }
    public double m_203198_(double px, double py, double pz) { return m_203193_(px - 0.5, py - 0.5, pz - 0.5); }
    public boolean m_203195_(Position p, double dist) { return m_203198_(p.m_7096_(), p.m_7098_(), p.m_7094_()) < dist * dist; }
    public boolean m_123314_(Vec3i o, double dist) { return m_123331_(o) < dist * dist; }
    /**
     * Adds the three gaps as ints, so the result stays exact; the game's Vec3i adds them as
     * floats, which round once the sum passes 2^24.
     */
    public int m_123333_(Vec3i o) { return Math.abs(o.x - x) + Math.abs(o.y - y) + Math.abs(o.z - z); }
    public String m_123344_() { return x + ", " + y + ", " + z; }
    @Override public boolean equals(Object o) { return o instanceof Vec3i v && v.x == x && v.y == y && v.z == z; }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public int compareTo(Vec3i o) { return y != o.y ? Integer.compare(y, o.y) : z != o.z ? Integer.compare(z, o.z) : Integer.compare(x, o.x); }
    @Override public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
