// Stand-in for Minecraft 1.20.1: net.minecraft.core.Direction, as the mod uses it. Not the real class.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public enum Direction implements net.minecraft.util.StringRepresentable {
    DOWN(0, 1, -1, 0, -1, 0), UP(1, 0, -1, 0, 1, 0), NORTH(2, 3, 2, 0, 0, -1), SOUTH(3, 2, 0, 0, 0, 1), WEST(4, 5, 1, -1, 0, 0), EAST(5, 4, 3, 1, 0, 0);
    private final int data3d, opposite, data2d;
    private final Vec3i normal;
    Direction(int data3d, int opposite, int data2d, int x, int y, int z) { this.data3d = data3d; this.opposite = opposite; this.data2d = data2d; this.normal = new Vec3i(x, y, z); }
    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};
    public int m_122429_() { return normal.m_123341_(); }
    public int m_122430_() { return normal.m_123342_(); }
    public int m_122431_() { return normal.m_123343_(); }
    public Vec3i m_122436_() { return normal; }
    public int m_122416_() { return data2d; }
    public Direction m_122424_() { return values()[opposite]; }
    public Axis m_122434_() { return m_122429_() != 0 ? Axis.X : m_122430_() != 0 ? Axis.Y : Axis.Z; }
    public AxisDirection m_122421_() { return m_122429_() + m_122430_() + m_122431_() > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE; }
    public float m_122435_() { return (data2d & 3) * 90f; }
    public Direction m_122427_() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); };
    }
    public String m_122433_() { return name().toLowerCase(Locale.ROOT); }
    public String m_7912_() { return m_122433_(); }
    public static Direction m_122407_(int i) { return BY_2D[Math.abs(i % 4)]; }
    public static Direction m_122364_(double yRot) { return m_122407_((int) Math.floor(yRot / 90.0 + 0.5) & 3); }
    public static Direction m_122366_(double x, double y, double z) { return m_122372_((float) x, (float) y, (float) z); }
    public static Direction m_122372_(float x, float y, float z) {
        Direction best = NORTH; float max = Float.MIN_VALUE;
        for (Direction d : values()) { float dot = x * d.m_122429_() + y * d.m_122430_() + z * d.m_122431_(); if (dot > max) { max = dot; best = d; } }
        return best;
    }

    public enum Axis implements net.minecraft.util.StringRepresentable, Predicate<Direction> {
        X, Y, Z;
        public int m_7863_(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public double m_6150_(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        public boolean m_122478_() { return this != Y; }
        public String m_7912_() { return name().toLowerCase(Locale.ROOT); }
        public boolean test(Direction d) { return d != null && d.m_122434_() == this; }
    }
    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);
        private final int step;
        AxisDirection(int step) { this.step = step; }
    }
    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);
        private final List<Direction> faces;
        Plane(Direction... faces) { this.faces = List.of(faces); }
        public Iterator<Direction> iterator() { return faces.iterator(); }
        public boolean test(Direction d) { return d != null && faces.contains(d); }
    }
}
