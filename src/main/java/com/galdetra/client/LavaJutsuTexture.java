/*
 * A vertex consumer that draws lava-coloured jutsu surfaces with the vanilla still-lava sprite and
 * everything else with the shape's plain render type. `quad` chooses per face from the colour and
 * gives each face planar-projected UVs. `pool` draws a flat disc cut into unit grid cells so the
 * sprite repeats once per block. `poolTiles` builds and caches those cells per radius. Raw vertex
 * calls on the instance itself forward to the plain buffer.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.JutsuVisuals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class LavaJutsuTexture implements VertexConsumer {
    private static final ResourceLocation LAVA = new ResourceLocation("minecraft", "block/lava_still");
    private final MultiBufferSource buffers;
    private final RenderType plain;

    private LavaJutsuTexture(MultiBufferSource buffers, RenderType plain) {
        this.buffers = buffers;
        this.plain = plain;
    }

    /**
     * True for the eight lava shapes listed here and false for every other shape.
     */
    public static boolean supports(JutsuVisuals.Shape shape) {
        return switch (shape) {
            case LAVA_POOL, LAVA_ERUPTION, LAVA_BOULDER, MOLTEN_LANCE, LAVA_ARMOUR,
                 LAVA_BURST, LAVA_STREAM, LAVA_RASENSHURIKEN -> true;
            default -> false;
        };
    }

    public static VertexConsumer consumer(MultiBufferSource buffers, JutsuVisuals.Shape shape) {
        return new LavaJutsuTexture(buffers, JutsuSurfaceRenderType.forShape(shape));
    }

    public void quad(Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, int alpha) {
        // Example: 0xD62828 (214, 40, 40) passes, since 40 < 192.6 and 40 < 139.1, and gets the
        // lava sprite; 0xE0D020 fails on green 208 ≥ 201.6 and is drawn plain.
        int red = color >> 16 & 255, green = color >> 8 & 255, blue = color & 255;
        // Only strongly red colours get the lava texture; everything else is drawn plain.
        if (red < 140 || green >= red * .9 || blue >= red * .65) {
            JutsuEffectRenderer.quad(buffers.m_6299_(plain), matrix, a, b, c, d, color, alpha);
            return;
        }
        TextureAtlasSprite sprite = Minecraft.m_91087_()
            .m_91258_(TextureAtlas.f_118259_).apply(LAVA);
        VertexConsumer out = buffers.m_6299_(JutsuSurfaceRenderType.LAVA);
        // The face normal from a, b and c picks the axis plane used to project UVs.
        Vec3 normal = b.m_82546_(a).m_82537_(c.m_82546_(a)).m_82541_();
        double nx = Math.abs(normal.f_82479_), ny = Math.abs(normal.f_82480_), nz = Math.abs(normal.f_82481_);
        Vec3[] points = {a, b, c, d};
        double[] us = new double[4], vs = new double[4];
        double minU = Double.POSITIVE_INFINITY, minV = Double.POSITIVE_INFINITY;
        double maxU = Double.NEGATIVE_INFINITY, maxV = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            Vec3 p = points[i];
            // A mostly vertical normal maps x and z, a mostly X-facing one maps z and y, and any
            // other maps x and y.
            us[i] = ny >= nx && ny >= nz ? p.f_82479_ : nx >= nz ? p.f_82481_ : p.f_82479_;
            vs[i] = ny >= nx && ny >= nz ? p.f_82481_ : p.f_82480_;
            minU = Math.min(minU, us[i]);
            maxU = Math.max(maxU, us[i]);
            minV = Math.min(minV, vs[i]);
            maxV = Math.max(maxV, vs[i]);
        }
        for (int i = 0; i < 4; i++) {
            Vec3 p = points[i];
            // Each face stretches the whole 0..16 sprite range across its own extent; e.g. x from
            // 2 to 4 gives u 0 and 16 at the edges. The 1e-3 floor avoids dividing by zero on a
            // flat extent.
            float u = sprite.m_118367_(16 * (us[i] - minU) / Math.max(1e-3, maxU - minU));
            float v = sprite.m_118393_(16 * (vs[i] - minV) / Math.max(1e-3, maxV - minV));
            // White vertex colour leaves the sprite's own colours, with only the alpha applied.
            out.m_252986_(matrix, (float)p.f_82479_, (float)p.f_82480_, (float)p.f_82481_)
                .m_6122_(255, 255, 255, alpha).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_5601_((float)normal.f_82479_, (float)normal.f_82480_, (float)normal.f_82481_)
                .m_5752_();
        }
    }

    /**
     * Draws a disc of the given radius 0.03 above the y = 0 plane, with the sprite aligned to the
     * block grid.
     */
    public void pool(Matrix4f matrix, double radius) {
        TextureAtlasSprite sprite = Minecraft.m_91087_()
            .m_91258_(TextureAtlas.f_118259_).apply(LAVA);
        VertexConsumer out = buffers.m_6299_(JutsuSurfaceRenderType.LAVA);
        for (PoolTile tile : poolTiles(radius)) {
            List<Vec3> points = tile.points();
            // Fan triangulation from the first point; each clipped cell is convex, since a circle
            // polygon cut by a square stays convex, so the fan covers it exactly.
            for (int i = 1; i < points.size() - 1; i++) {
                // Each triangle is sent as four vertices, the last repeating the third.
                Vec3[] triangle = {points.get(0), points.get(i), points.get(i + 1), points.get(i + 1)};
                for (Vec3 p : triangle) {
                    // UVs are offsets from the cell's corner; e.g. x = 2.3 in cell 2 gives 16·0.3
                    // = 4.8.
                    out.m_252986_(matrix, (float)p.f_82479_, .03F, (float)p.f_82481_)
                        .m_6122_(255, 255, 255, 255)
                        .m_7421_(sprite.m_118367_(16 * (p.f_82479_ - tile.x())),
                        sprite.m_118393_(16 * (p.f_82481_ - tile.z())))
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                        .m_5601_(0F, 1F, 0F).m_5752_();
                }
            }
        }
    }

    /**
     * A unit cell's minimum corner and the part of the disc polygon inside it.
     */
    public record PoolTile(int x, int z, List<Vec3> points) {
    }

    /**
     * Keyed by the exact radius value and emptied completely once it holds 16 entries.
     */
    private static final Map<Double, List<PoolTile>> POOLS = new LinkedHashMap<>();

    public static List<PoolTile> poolTiles(double radius) {
        List<PoolTile> cached = POOLS.get(radius);
        if (cached != null) return cached;
        // 64-gon approximating the circle, with angles running negative from +X.
        ArrayList<Vec3> circle = new ArrayList<>();
        for (int i = 0; i < 64; i++) {
            double angle = -i * Math.PI / 32;
            circle.add(new Vec3(Math.cos(angle) * radius, 0, Math.sin(angle) * radius));
        }
        ArrayList<PoolTile> tiles = new ArrayList<>();
        // Cells span floor(−r) to ceil(r)−1 on each axis; e.g. r = 1.5 tests x and z from −2 to 1.
        // Cells whose clipped polygon has fewer than three points are dropped.
        for (int x = (int)Math.floor(-radius); x < Math.ceil(radius); x++) {
            for (int z = (int)Math.floor(-radius); z < Math.ceil(radius); z++) {
                // Sutherland–Hodgman clipping against the four half-planes x ≥ cell, x ≤ cell+1, z
                // ≥ cell, z ≤ cell+1.
                var polygon = clip(circle, true, x, true);
                polygon = clip(polygon, true, x + 1, false);
                polygon = clip(polygon, false, z, true);
                polygon = clip(polygon, false, z + 1, false);
                if (polygon.size() >= 3) tiles.add(new PoolTile(x, z, List.copyOf(polygon)));
            }
        }
        if (POOLS.size() >= 16) POOLS.clear();
        List<PoolTile> result = List.copyOf(tiles);
        POOLS.put(radius, result);
        return result;
    }

    /**
     * One clipping pass against a single axis-aligned edge; points exactly on the edge count as
     * inside. A crossing adds the interpolated point, and the division is never by zero because a
     * crossing needs two different values.
     */
    private static List<Vec3> clip(List<Vec3> polygon, boolean xAxis, double edge, boolean greater) {
        var result = new ArrayList<Vec3>();
        if (polygon.isEmpty()) return result;
        Vec3 previous = polygon.get(polygon.size() - 1);
        double pv = xAxis ? previous.f_82479_ : previous.f_82481_;
        boolean previousInside = greater ? pv >= edge : pv <= edge;
        for (var point : polygon) {
            double value = xAxis ? point.f_82479_ : point.f_82481_;
            boolean inside = greater ? value >= edge : value <= edge;
            // Example: previous x = 0.5 and point x = 1.5 against edge 1 kept on the greater side
            // gives t = 0.5, adding the midpoint before the point.
            if (inside != previousInside) result.add(previous.m_165921_(point, (edge - pv) / (value - pv)));
            if (inside) result.add(point);
            previous = point;
            pv = value;
            previousInside = inside;
        }
        return result;
    }

    /**
     * Looks up the plain buffer on every call; chained calls after the first go straight to that
     * buffer, since each delegate returns its result.
     */
    private VertexConsumer streamed() {
        return buffers.m_6299_(plain);
    }
    @Override public VertexConsumer m_5483_(double x, double y, double z) { return streamed().m_5483_(x, y, z); }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return streamed().m_6122_(r, g, b, a); }
    @Override public VertexConsumer m_7421_(float u, float v) { return streamed().m_7421_(u, v); }
    @Override public VertexConsumer m_7122_(int u, int v) { return streamed().m_7122_(u, v); }
    @Override public VertexConsumer m_7120_(int u, int v) { return streamed().m_7120_(u, v); }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return streamed().m_5601_(x, y, z); }
    @Override public void m_5752_() { streamed().m_5752_(); }
    @Override public void m_7404_(int r, int g, int b, int a) { streamed().m_7404_(r, g, b, a); }
    @Override public void m_141991_() { streamed().m_141991_(); }
}
