/*
 * Picks three points spread along the longest axis of a list of quad faces, each face being at
 * least four vertices of x, y and z. Every face adds 15 candidate points by bilinear interpolation
 * and widens a bounding box. For each of three target positions along the box's longest axis, the
 * candidate closest along that axis wins, with distance to the box center as a very small
 * tie-breaker. An empty list gives an empty array.
 */
package com.galdetra.client;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

final class WeaponMistGeometry {
    private WeaponMistGeometry() {
    }

    static Vector3f[] sample(List<float[][]> faces) {
        if (faces.isEmpty()) return new Vector3f[0];
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        ArrayList<Vector3f> candidates = new ArrayList<>();
        for (float[][] face : faces) {
            for (float[] vertex : face) {
                Vector3f p = new Vector3f(vertex[0], vertex[1], vertex[2]);
                min.min(p);
                max.max(p);
            }
            // A 5 × 3 grid of (u, v) kept away from the edges; the weights follow corner order 0,
            // 1, 2, 3 around the quad.
            for (float u : new float[]{0.1F, 0.3F, 0.5F, 0.7F, 0.9F})
                for (float v : new float[]{0.15F, 0.50F, 0.85F}) {
                    Vector3f p = new Vector3f();
                    for (int axis = 0; axis < 3; ++axis)
                        p.setComponent(axis, face[0][axis] * (1.0F - u) * (1.0F - v)
                                + face[1][axis] * u * (1.0F - v) + face[2][axis] * u * v
                                + face[3][axis] * (1.0F - u) * v);
                    candidates.add(p);
                }
        }
        Vector3f span = new Vector3f(max).sub(min);
        // Ties prefer x, then y, so a span that is zero on every axis picks x.
        int axis = span.x >= span.y && span.x >= span.z ? 0 : span.y >= span.z ? 1 : 2;
        Vector3f center = new Vector3f(min).add(max).mul(0.5F);
        Vector3f[] result = new Vector3f[3];
        for (int point = 0; point < result.length; ++point) {
            // Targets fall at 20%, 50% and 80% of the span: with min 0 and span 10 they are 2, 5
            // and 8.
            float target = min.get(axis) + span.get(axis) * (0.20F + point * 0.30F);
            float best = Float.POSITIVE_INFINITY;
            for (Vector3f p : candidates) {
                float delta = p.get(axis) - target;
                // The 0.0001 weight on squared distance to the center only decides between
                // candidates almost equally close along the axis, favouring the one nearer the
                // middle; the same candidate may be chosen for more than one point.
                float score = delta * delta + p.distanceSquared(center) * 0.0001F;
                if (score < best) {
                    best = score;
                    result[point] = p;
                }
            }
        }
        return result;
    }
}
