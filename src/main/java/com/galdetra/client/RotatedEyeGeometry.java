/*
 * Builds a small rotated quad for one eye, trims it to the 8x8 face square of a 64-pixel skin
 * texture, and sends what is left to a vertex consumer. draw computes the four corners, clip cuts
 * the polygon against one axis-aligned line at a time, emit splits the result into triangles, and
 * vertex maps each point to model units and normalized texture coordinates.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Draws a transformed Minecraft 8x8 skin face without stretching or sampling outside it. */
final class RotatedEyeGeometry {
    private record Point(float x, float y, float u, float v) {
        Point between(Point other, float t) {
            return new Point(x + (other.x - x) * t, y + (other.y - y) * t,
                    u + (other.u - u) * t, v + (other.v - v) * t);
        }
    }

    static void draw(boolean left, VertexConsumer out, Matrix4f matrix, Matrix3f normal,
                     float centerX, int light, float inset, float forward, boolean wideStyle,
                     boolean right, float angle) {
        // Fills in skinSpace false and eyeColor -1; -1 has all 32 bits set, so vertex unpacks it
        // to 255 for red, green, blue and alpha.
        draw(left, out, matrix, normal, centerX, light, inset, forward, wideStyle, right, angle,
                false, -1);
    }

    static void draw(boolean left, VertexConsumer out, Matrix4f matrix, Matrix3f normal,
                     float centerX, int light, float inset, float forward, boolean wideStyle,
                     boolean right, float angle, boolean skinSpace, int eyeColor) {
        // The wide style uses a 1-pixel-tall eye on row 12, otherwise a 2-pixel-tall eye from row
        // 13 to 15; the texture rows switch to the short row only when right is also set.
        float faceTop = wideStyle ? 12.0F : 13.0F;
        float faceBottom = faceTop + (wideStyle ? 1.0F : 2.0F);
        float textureTop = wideStyle && right ? 12.0F : 13.0F;
        float textureBottom = textureTop + (wideStyle && right ? 1.0F : 2.0F);
        double radians = Math.toRadians(angle);
        float cosine = (float) Math.cos(radians);
        float sine = (float) Math.sin(radians);

        ArrayList<Point> points = new ArrayList<>();
        for (float[] corner : new float[][] { {0.0F, 1.0F}, {1.0F, 1.0F}, {1.0F, 0.0F}, {0.0F, 0.0F} }) {
            float x = corner[0] * 2.0F - 1.0F;
            float y = (corner[1] - 0.5F) * (faceBottom - faceTop);
            // Each corner is centered (x from -1 to 1, y within half the eye height), rotated by
            // angle, then moved to the eye center. Example: angle 90 gives cosine 0 and sine 1, so
            // corner (1,1) of a 2-tall eye (x 1, y 1) ends with posX 1 less and posY 1 more than
            // the center.
            float posX = centerX + 1.0F + inset + x * cosine - y * sine;
            float posY = faceTop + (faceBottom - faceTop) / 2.0F + forward + x * sine + y * cosine;
            float eyeX = skinSpace ? posX - 32.0F : centerX + corner[0] * 2.0F;
            float eyeY = skinSpace ? posY : textureTop + corner[1] * (textureBottom - textureTop);
            points.add(new Point(posX, posY, eyeX, eyeY));
        }

        // These four cuts keep x between 40 and 48 and y between 8 and 16, so no vertex lies
        // outside the face square.
        List<Point> face = clip(points, true, 40.0F, true);
        face = clip(face, true, 48.0F, false);
        face = clip(face, false, 8.0F, true);
        face = clip(face, false, 16.0F, false);
        if (left) {
            // Only the parts above y = 10 and below y = 12 are drawn.
            emit(clip(face, false, 10.0F, false), out, matrix, normal, light, eyeColor);
            emit(clip(face, false, 12.0F, true), out, matrix, normal, light, eyeColor);
        } else {
            emit(face, out, matrix, normal, light, eyeColor);
        }
    }

    /**
     * Keeps the side of one line chosen by keepGreater, a point exactly on the line counting as
     * inside. Each edge adds its crossing when the sides differ, then its end point if inside;
     * starting previous at the last point closes the polygon. Example: boundary 40, previous x 38,
     * current x 42 give values -2 and 2, t 0.5 and a crossing at x 40.
     */
    private static List<Point> clip(List<Point> input, boolean horizontal, float boundary,
                                    boolean keepGreater) {
        ArrayList<Point> output = new ArrayList<>();
        if (input.isEmpty()) {
            return output;
        }
        Point previous = input.get(input.size() - 1);
        float previousValue = (horizontal ? previous.x : previous.y) - boundary;
        boolean previousInside = keepGreater ? previousValue >= 0.0F : previousValue <= 0.0F;
        for (Point current : input) {
            float value = (horizontal ? current.x : current.y) - boundary;
            boolean inside = keepGreater ? value >= 0.0F : value <= 0.0F;
            if (inside != previousInside) {
                output.add(previous.between(current, previousValue / (previousValue - value)));
            }
            if (inside) {
                output.add(current);
            }
            previous = current;
            previousValue = value;
            previousInside = inside;
        }
        return output;
    }

    private static void emit(List<Point> points, VertexConsumer out, Matrix4f matrix, Matrix3f normal,
                             int light, int color) {
        // Fans triangles out from the first point, so fewer than three points draw nothing; each
        // triangle sends its last corner twice, giving four vertices per primitive.
        for (int i = 1; i + 1 < points.size(); i++) {
            vertex(points.get(0), out, matrix, normal, light, color);
            vertex(points.get(i), out, matrix, normal, light, color);
            vertex(points.get(i + 1), out, matrix, normal, light, color);
            vertex(points.get(i + 1), out, matrix, normal, light, color);
        }
    }

    private static void vertex(Point point, VertexConsumer out, Matrix4f matrix, Matrix3f normal,
                               int light, int color) {
        // Position maps skin pixels to model units, 16 per unit around (44, 16), at a fixed depth;
        // u and v are divided by 64; color is unpacked as alpha, red, green, blue from the high
        // byte down.
        out.m_252986_(matrix, (point.x - 44.0F) / 16.0F, (point.y - 16.0F) / 16.0F, -0.25125F)
                .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, color >>> 24)
                .m_7421_(point.u / 64.0F, point.v / 64.0F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, 0.0F, 0.0F, -1.0F)
                .m_5752_();
    }
}
