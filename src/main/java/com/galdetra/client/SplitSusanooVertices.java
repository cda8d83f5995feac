/*
 * Wraps another VertexConsumer and stores each vertex as 17 floats: position in 0-2, colour in
 * 3-6, float UV in 7-8, two int pairs in 9-12 and normal in 13-15. Slot 16 holds the x value of
 * the position mapped back through the inverse pose. Once a fourth vertex completes a quad, the
 * quad goes whole to one palette colour if its x values sit on one side of zero. Otherwise it is
 * clipped into a non-negative part and a non-positive part, and each part is coloured separately.
 * Each emitted colour is the palette colour scaled by the brightest incoming channel.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.SusanooPalette;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Clips each Susanoo quad along the model-space x=0 plane and colors each side from the palette. */
public final class SplitSusanooVertices implements VertexConsumer {
    private final VertexConsumer out;
    private final Matrix4f inverse;
    private final int left;
    private final int right;
    private final List<float[]> quad = new ArrayList<>(4);
    /**
     * The array is replaced after every m_5752_ because the quad list keeps references to the
     * earlier arrays.
     */
    private float[] vertex = new float[17];
    private boolean defaultColor;
    private int red = 0xff, green = 0xff, blue = 0xff, alpha = 0xff;

    public SplitSusanooVertices(VertexConsumer out, Matrix4f pose, SusanooPalette palette) {
        this.out = out;
        // The pose is copied before inversion, so the caller's matrix stays unchanged.
        this.inverse = new Matrix4f(pose).invert();
        this.left = SusanooPalette.color(palette.left());
        this.right = SusanooPalette.color(palette.right());
    }

    @Override public VertexConsumer m_5483_(double x, double y, double z) {
        vertex[0] = (float) x; vertex[1] = (float) y; vertex[2] = (float) z;
        // Only the x value of the inverse-mapped position is kept, because it alone decides the
        // side.
        vertex[16] = inverse.transformPosition(new Vector3f((float) x, (float) y, (float) z)).x;
        return this;
    }
    @Override public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        vertex[3] = red; vertex[4] = green; vertex[5] = blue; vertex[6] = alpha; return this;
    }
    @Override public VertexConsumer m_7421_(float u, float v) { vertex[7] = u; vertex[8] = v; return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { vertex[9] = u; vertex[10] = v; return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { vertex[11] = u; vertex[12] = v; return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) {
        vertex[13] = x; vertex[14] = y; vertex[15] = z; return this;
    }
    /**
     * While this is set, m_5752_ writes the stored values over the vertex's own colour; m_141991_
     * turns it off.
     */
    @Override public void m_7404_(int red, int green, int blue, int alpha) {
        defaultColor = true; this.red = red; this.green = green; this.blue = blue; this.alpha = alpha;
    }
    @Override public void m_141991_() { defaultColor = false; }

    @Override public void m_5752_() {
        if (defaultColor) m_6122_(red, green, blue, alpha);
        quad.add(vertex);
        vertex = new float[17];
        // Nothing is emitted until four vertices have been collected.
        if (quad.size() != 4) return;
        float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
        for (float[] v : quad) { min = Math.min(min, v[16]); max = Math.max(max, v[16]); }
        // Zero counts for both sides, so x values 0, 1, 2, 0 go wholly left; values -1, -1, 2, 2
        // are split.
        if (min >= 0) emit(quad, left);
        else if (max <= 0) emit(quad, right);
        else {
            emit(clip(quad, true), left);
            emit(clip(quad, false), right);
        }
        quad.clear();
    }

    /**
     * Clips the polygon against x = 0 by walking its edges. It keeps inside vertices and adds a
     * new vertex wherever an edge crosses the plane.
     */
    private static List<float[]> clip(List<float[]> input, boolean keepPositive) {
        List<float[]> output = new ArrayList<>(6);
        float[] previous = input.get(input.size() - 1);
        boolean previousInside = keepPositive ? previous[16] >= 0 : previous[16] <= 0;
        for (float[] current : input) {
            boolean currentInside = keepPositive ? current[16] >= 0 : current[16] <= 0;
            if (currentInside != previousInside) {
                // t is where x reaches zero along the edge: previous 2 and current -1 give 2 / 3,
                // and every slot is interpolated by that fraction. The two inside flags differ, so
                // the x values differ and the divisor is never zero.
                float t = previous[16] / (previous[16] - current[16]);
                float[] mixed = new float[17];
                for (int i = 0; i < mixed.length; i++) mixed[i] = previous[i] + t * (current[i] - previous[i]);
                // This is set to exactly 0 so rounding cannot leave the new vertex off the plane.
                mixed[16] = 0;
                output.add(mixed);
            }
            if (currentInside) output.add(current);
            previous = current;
            previousInside = currentInside;
        }
        return output;
    }

    private void emit(List<float[]> polygon, int color) {
        // Pieces with fewer than three vertices are dropped; a four-vertex piece passes through
        // unchanged as a quad.
        if (polygon.size() < 3) return;
        if (polygon.size() == 4) { for (float[] v : polygon) emit(v, color); return; }
        // Fan-triangulate, repeating the last vertex so each triangle fills a four-vertex quad.
        for (int i = 1; i < polygon.size() - 1; i++) {
            emit(polygon.get(0), color); emit(polygon.get(i), color);
            emit(polygon.get(i + 1), color); emit(polygon.get(i + 1), color);
        }
    }

    private void emit(float[] v, int color) {
        // For example, an input colour of (128, 64, 0) gives a shade of about 0.502, so a palette
        // channel of 200 becomes 100. Alpha comes from the vertex, rounded.
        float shade = Math.max(v[3], Math.max(v[4], v[5])) / 255F;
        out.m_5483_(v[0], v[1], v[2])
                .m_6122_(Math.round(((color >> 16) & 0xff) * shade),
                        Math.round(((color >> 8) & 0xff) * shade),
                        Math.round((color & 0xff) * shade), Math.round(v[6]))
                .m_7421_(v[7], v[8]).m_7122_(Math.round(v[9]), Math.round(v[10]))
                .m_7120_(Math.round(v[11]), Math.round(v[12])).m_5601_(v[13], v[14], v[15]).m_5752_();
    }
}
