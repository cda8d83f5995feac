// Stand-in for Minecraft 1.20.1: com.mojang.blaze3d.vertex.PoseStack, as the mod uses it. Not the real class.
// A real stack of pose/normal matrices (JOML); nothing is drawn with it.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.addLast(new Pose(new Matrix4f(), new Matrix3f())); }

    public void m_85836_() { Pose p = stack.getLast(); stack.addLast(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal))); }
    public void m_85849_() { stack.removeLast(); }
    public Pose m_85850_() { return stack.getLast(); }
    public boolean m_85851_() { return stack.size() == 1; }

    public void m_85837_(double x, double y, double z) { m_252880_((float) x, (float) y, (float) z); }
    public void m_252880_(float x, float y, float z) { stack.getLast().pose.translate(x, y, z); }

    public void m_85841_(float x, float y, float z) {
        Pose p = stack.getLast();
        p.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) p.normal.scale(-1);
        } else {
            // Uses an exact cube root where the real class uses a fast approximate inverse cube
            // root, so normal scales can differ slightly.
            float ix = 1 / x, iy = 1 / y, iz = 1 / z, s = (float) (1 / Math.cbrt(ix * iy * iz));
            p.normal.scale(s * ix, s * iy, s * iz);
        }
    }

    public void m_252781_(Quaternionf q) { Pose p = stack.getLast(); p.pose.rotate(q); p.normal.rotate(q); }
    public void m_272245_(Quaternionf q, float x, float y, float z) { Pose p = stack.getLast(); p.pose.rotateAround(q, x, y, z); p.normal.rotate(q); }
    public void m_252931_(Matrix4f m) { stack.getLast().pose.mul(m); }
    public void m_166856_() { Pose p = stack.getLast(); p.pose.identity(); p.normal.identity(); }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;
        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }
        public Matrix4f m_252922_() { return pose; }
        public Matrix3f m_252943_() { return normal; }
    }
}
