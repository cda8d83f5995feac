// Stand-in for Minecraft 1.20.1: net.minecraft.core.BlockPos, as the mod uses it. Not the real class.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
    public BlockPos(int x, int y, int z) { super(x, y, z); }
    public BlockPos(Vec3i v) { this(v.m_123341_(), v.m_123342_(), v.m_123343_()); }
    public static BlockPos m_274561_(double x, double y, double z) { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public static BlockPos m_274446_(Position p) { return m_274561_(p.m_7096_(), p.m_7098_(), p.m_7094_()); }
    public static BlockPos containing(Position p) { return m_274446_(p); }
    public long m_121878_() { return m_121882_(m_123341_(), m_123342_(), m_123343_()); }
    public static long m_121882_(int x, int y, int z) { return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL; }
    public static BlockPos m_122022_(long v) { return new BlockPos((int) (v >> 38), (int) (v << 52 >> 52), (int) (v << 26 >> 38)); }
    @Override public BlockPos m_7918_(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz); }
    @Override public BlockPos m_121955_(Vec3i o) { return m_7918_(o.m_123341_(), o.m_123342_(), o.m_123343_()); }
    @Override public BlockPos m_121996_(Vec3i o) { return m_7918_(-o.m_123341_(), -o.m_123342_(), -o.m_123343_()); }
    @Override public BlockPos m_5484_(Direction d, int n) { return m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n); }
    public BlockPos m_121945_(Direction d) { return m_5484_(d, 1); }
    @Override public BlockPos m_7494_() { return m_6630_(1); }
    @Override public BlockPos m_6630_(int n) { return m_5484_(Direction.UP, n); }
    @Override public BlockPos m_7495_() { return m_6625_(1); }
    @Override public BlockPos m_6625_(int n) { return m_5484_(Direction.DOWN, n); }
    public BlockPos m_122012_() { return m_5484_(Direction.NORTH, 1); }
    public BlockPos m_122013_(int n) { return m_5484_(Direction.NORTH, n); }
    public BlockPos m_122024_() { return m_5484_(Direction.WEST, 1); }
    public BlockPos m_175288_(int y) { return new BlockPos(m_123341_(), y, m_123343_()); }
    public BlockPos m_7949_() { return this; }
    public MutableBlockPos m_122032_() { return new MutableBlockPos(m_123341_(), m_123342_(), m_123343_()); }
    /** Every position of the box between two corners; a new position object for each. */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        int x0 = Math.min(a.m_123341_(), b.m_123341_()), y0 = Math.min(a.m_123342_(), b.m_123342_()), z0 = Math.min(a.m_123343_(), b.m_123343_());
        int x1 = Math.max(a.m_123341_(), b.m_123341_()), y1 = Math.max(a.m_123342_(), b.m_123342_()), z1 = Math.max(a.m_123343_(), b.m_123343_());
        List<BlockPos> out = new ArrayList<>();
        // The order here is y outermost, then z, then x. The game walks x fastest, then y, then z,
        // and hands back one reused mutable position rather than separate objects.
        for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) out.add(new BlockPos(x, y, z));
        return out;
    }
    public static java.util.stream.Stream<BlockPos> m_121921_(net.minecraft.world.phys.AABB box) {
        return java.util.stream.StreamSupport.stream(m_121940_(m_274561_(box.f_82288_, box.f_82289_, box.f_82290_), m_274561_(box.f_82291_, box.f_82292_, box.f_82293_)).spliterator(), false);
    }
    /** Positions in a square spiral around a centre, out to the given radius: the centre, then ring by ring. */
    public static Iterable<MutableBlockPos> m_121935_(BlockPos centre, int radius, Direction first, Direction second) {
        List<MutableBlockPos> out = new ArrayList<>();
        out.add(centre.m_122032_());
        for (int r = 1; r <= radius; r++) {
            MutableBlockPos p = centre.m_122032_().m_122175_(first.m_122424_(), r).m_122175_(second.m_122424_(), r);
            for (Direction d : new Direction[]{first, second, first.m_122424_(), second.m_122424_()})
                for (int i = 0; i < 2 * r; i++) { p.m_122173_(d); out.add(p.m_122032_()); }
        }
        return out;
    }
    /** Positions around a centre within the given x/y/z reach, nearest (by manhattan distance) first. */
    public static Iterable<BlockPos> m_121925_(BlockPos c, int rx, int ry, int rz) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos p : m_121940_(c.m_7918_(-rx, -ry, -rz), c.m_7918_(rx, ry, rz))) if (p.m_123333_(c) <= rx + ry + rz) out.add(p);
        out.sort(java.util.Comparator.comparingInt(p -> p.m_123333_(c)));
        return out;
    }

    /**
     * Offsets inherited from BlockPos are not overridden here, so a zero offset returns this
     * mutable object itself; the game's mutable position returns an immutable copy from its offset
     * methods.
     */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
        public MutableBlockPos(double x, double y, double z) { this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
        public MutableBlockPos m_122178_(int x, int y, int z) { m_142451_(x); m_142448_(y); m_142443_(z); return this; }
        public MutableBlockPos m_122154_(Vec3i v, int dx, int dy, int dz) { return m_122178_(v.m_123341_() + dx, v.m_123342_() + dy, v.m_123343_() + dz); }
        public MutableBlockPos m_122173_(Direction d) { return m_122175_(d, 1); }
        public MutableBlockPos m_122175_(Direction d, int n) { return m_122184_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n); }
        public MutableBlockPos m_122184_(int dx, int dy, int dz) { return m_122178_(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz); }
        public MutableBlockPos m_142451_(int x) { super.m_142451_(x); return this; }
        public MutableBlockPos m_142448_(int y) { super.m_142448_(y); return this; }
        public MutableBlockPos m_142443_(int z) { super.m_142443_(z); return this; }
        @Override public BlockPos m_7949_() { return new BlockPos(this); }
    }
}
