/*
 * Decides whether a visible headband accessory covers a player's face, and draws face texture
 * rectangles on the head with the band's rows left out. The `eye` overloads choose the texture
 * rectangle for normal or compact eyes and hand rotated eyes to `RotatedEyeGeometry`. Unrotated
 * eyes end in `shiftedRegion`, which clips to the front face and splits around rows 10 to 12 when
 * covered. All drawing goes through `SharinganEyesLayer.faceRegion`.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.accessory.Accessory;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

final class HeadbandFaceMask {
    /**
     * Registry key of the headband accessory that `covered` looks up.
     */
    private static final ResourceLocation HEADBAND = new ResourceLocation("galdetra", "headband");

    private HeadbandFaceMask() {}

    /**
     * True only if the accessory is registered and some slot both holds it and reports it visible;
     * a player without accessory data gives false.
     */
    static boolean covered(AbstractClientPlayer player) {
        Accessory headband = Accessory.REGISTRY.get(HEADBAND);
        return headband != null && Accessory.getPlayerData(player).map(data -> data.getSlots().entrySet().stream()
                .anyMatch(entry -> entry.getValue().contains(headband)
                && headband.isVisible(entry.getKey(), player, false))).orElse(false);
    }

    /**
     * Normal eye: a 2-pixel-wide rectangle from `u` over rows 13 to 15, drawn at depth 4.02 with
     * identity V mapping.
     */
    static void eye(boolean covered, VertexConsumer vertices, Matrix4f position, Matrix3f normal,
            float u, int light, float x, float y) {
        shiftedRegion(covered, vertices, position, normal, u, 13.0F, u + 2.0F, 15.0F, light, 4.02F, x, y);
    }

    static void eye(boolean covered, VertexConsumer vertices, Matrix4f position, Matrix3f normal,
            float u, int light, float x, float y, boolean compact, boolean compactTexture, float rotation) {
        // Exactly zero takes the unrotated path; any other angle goes to `RotatedEyeGeometry` with
        // the same flags.
        if (rotation == 0.0F) {
            eye(covered, vertices, position, normal, u, light, x, y, compact, compactTexture);
        } else {
            RotatedEyeGeometry.draw(covered, vertices, position, normal, u, light, x, y, compact, compactTexture, rotation);
        }
    }

    static void eye(boolean covered, VertexConsumer vertices, Matrix4f position, Matrix3f normal,
            float u, int light, float x, float y, boolean compact, boolean compactTexture) {
        if (!compact) {
            eye(covered, vertices, position, normal, u, light, x, y);
        } else {
            // Compact eyes use the single row 12 to 13; the V scale and offset passed to
            // `faceRegion` are 1 and 0 with `compactTexture`, otherwise 2 and -11.
            shiftedRegion(covered, vertices, position, normal, u, 12.0F, u + 2.0F, 13.0F,
                    light, 4.02F, x, y, compactTexture ? 1.0F : 2.0F, compactTexture ? 0.0F : -11.0F);
        }
    }

    /**
     * Public entry with identity V mapping (scale 1, offset 0).
     */
    static void shiftedRegion(boolean covered, VertexConsumer vertices, Matrix4f position, Matrix3f normal,
            float u0, float v0, float u1, float v1, int light, float depth, float x, float y) {
        shiftedRegion(covered, vertices, position, normal, u0, v0, u1, v1, light, depth, x, y, 1.0F, 0.0F);
    }

    private static void shiftedRegion(boolean covered, VertexConsumer vertices, Matrix4f position, Matrix3f normal,
            float u0, float v0, float u1, float v1, int light, float depth, float x, float y,
            float textureVScale, float textureVOffset) {
        // Clip the shifted region so it stays on the front face of the head texture
        u0 = Math.max(u0, 40.0F - x);
        // Bounds are in pre-shift coordinates, e.g. with u 45 to 47 and x = 2 the limit is 48 - 2
        // = 46, so only one column remains.
        u1 = Math.min(u1, 48.0F - x);
        v0 = Math.max(v0, 8.0F - y);
        v1 = Math.min(v1, 16.0F - y);
        // A region shifted entirely off the face draws nothing.
        if (u1 <= u0 || v1 <= v0) {
            return;
        }

        // Works on a copy so the caller's matrix is untouched; the pixel offsets are divided by 16
        // to become model units.
        Matrix4f shifted = new Matrix4f(position).translate(x / 16.0F, y / 16.0F, 0.0F);
        if (!covered) {
            SharinganEyesLayer.faceRegion(vertices, shifted, normal, u0, v0, u1, v1, light, depth,
                    textureVScale, textureVOffset);
            return;
        }
        // The headband hides face rows 10 to 12, so only the parts above and below are drawn
        if (v0 < 10.0F - y) {
            SharinganEyesLayer.faceRegion(vertices, shifted, normal, u0, v0, u1, Math.min(v1, 10.0F - y),
                    light, depth, textureVScale, textureVOffset);
        }
        if (v1 > 12.0F - y) {
            SharinganEyesLayer.faceRegion(vertices, shifted, normal, u0, Math.max(v0, 12.0F - y), u1, v1,
                    light, depth, textureVScale, textureVOffset);
        }
    }

    /**
     * Same band split as `shiftedRegion`, but with no offset, no clipping and `faceRegion`'s
     * default overload.
     */
    static void region(boolean covered, VertexConsumer vertices, Matrix4f position, Matrix3f normal,
            float u0, float v0, float u1, float v1, int light, float depth) {
        if (!covered) {
            SharinganEyesLayer.faceRegion(vertices, position, normal, u0, v0, u1, v1, light, depth);
            return;
        }
        if (v0 < 10.0F) {
            SharinganEyesLayer.faceRegion(vertices, position, normal, u0, v0, u1, Math.min(v1, 10.0F), light, depth);
        }
        if (v1 > 12.0F) {
            SharinganEyesLayer.faceRegion(vertices, position, normal, u0, Math.max(v0, 12.0F), u1, v1, light, depth);
        }
    }
}
