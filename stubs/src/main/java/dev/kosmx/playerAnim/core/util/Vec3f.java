// Stand-in for PlayerAnimator 1.0.2 (Forge 1.20.1): dev.kosmx.playerAnim.core.util.Vec3f, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.core.util;

public class Vec3f {
    public static final Vec3f ZERO = new Vec3f(0, 0, 0);
    private final float x, y, z;

    public Vec3f(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }
    public Vec3f scale(float scalar) { return new Vec3f(x * scalar, y * scalar, z * scalar); }
    public Vec3f add(Vec3f other) { return new Vec3f(x + other.x, y + other.y, z + other.z); }
    public Vec3f subtract(Vec3f other) { return new Vec3f(x - other.x, y - other.y, z - other.z); }

    @Override public boolean equals(Object o) { return o instanceof Vec3f v && v.x == x && v.y == y && v.z == z; }
    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
    @Override public String toString() { return "Vec3f[" + x + ", " + y + ", " + z + "]"; }
}
