/*
 * Turns a technique effect into an animated, textured mesh for fire and water shapes. render is
 * the entry point: it rejects unsupported shapes, picks a fire or water sprite and buffer, orients
 * and scales the pose along the effect's travel, derives a fading alpha, and hands off to mesh.
 * mesh dispatches to one builder per shape. The builders sample parametric surfaces whose ripples
 * are driven by time, take normals either analytically or from finite differences, and emit quads
 * through face, smoothFace and faceUv, which all end in vertex. AtlasConsumer sits between the
 * builders and the real buffer so their 0..1 texture coordinates land inside the chosen sprite.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.ElementalVisualBounds;
import com.galdetra.JutsuVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class ElementalTechniqueRenderer {
    /**
     * Atlas sprite used by FIRE_ORB and FIRE_STREAM.
     */
    private static final ResourceLocation FIRE =
            new ResourceLocation("minecraft", "block/fire_0");
    /**
     * Atlas sprite used by all five water shapes.
     */
    private static final ResourceLocation WATER =
            new ResourceLocation("minecraft", "block/water_still");
    /**
     * Packed light value that vertex writes into every vertex, whatever the effect's surroundings.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    private ElementalTechniqueRenderer() {}

    /**
     * Seven shapes are supported. For any other shape render returns false without drawing, and
     * mesh draws nothing.
     */
    public static boolean supports(JutsuVisuals.Shape shape) {
        return switch (shape) {
            case FIRE_ORB, FIRE_STREAM, WATER_SPHERE, WATER_POOL, WATER_RING, WATER_MIRROR,
                    WATER_WAVE -> true;
            default -> false;
        };
    }

    /**
     * Returns false without drawing when the shape is unsupported, and true once the mesh has been
     * emitted. age feeds the fade and the progress value passed to mesh, while time only drives
     * animation phases.
     */
    public static boolean render(PoseStack pose, MultiBufferSource buffers,
                                 JutsuVisuals.Effect effect, float age, float time) {
        if (!supports(effect.shape())) return false;
        // Only the two fire shapes take the fire sprite and render type; every other supported
        // shape is water.
        boolean fire = effect.shape() == JutsuVisuals.Shape.FIRE_ORB
                || effect.shape() == JutsuVisuals.Shape.FIRE_STREAM;
        TextureAtlasSprite sprite = Minecraft.m_91087_()
                .m_91258_(TextureAtlas.f_118259_)
                .apply(fire ? FIRE : WATER);
        // The wrapper remaps texture coordinates into the sprite before they reach the buffer, so
        // every builder can use plain 0..1 coordinates.
        VertexConsumer out = new AtlasConsumer(
                buffers.m_6299_(fire ? JutsuSurfaceRenderType.FIRE : JutsuSurfaceRenderType.WATER),
                sprite);

        // delta runs from the effect's start to its end, and its length later becomes the stream
        // length handed to mesh.
        Vec3 delta = effect.to().m_82546_(effect.from());
        // A near-zero span (squared length under 1e-6) falls back to the effect's own direction,
        // so a stationary effect still gets an orientation.
        Vec3 direction = delta.m_82556_() > 1e-6 ? delta : effect.direction();
        // Size is floored at 0.015 so the scale and the later division of the span by size never
        // use zero or a negative value.
        float size = Math.max(0.015F, effect.size());
        pose.m_85836_();
        // Pools, rings and spheres stay unrotated. Other shapes turn toward direction, first by
        // the angle atan2(x, z) of the direction.
        if (effect.shape() != JutsuVisuals.Shape.WATER_POOL
                && effect.shape() != JutsuVisuals.Shape.WATER_RING
                && effect.shape() != JutsuVisuals.Shape.WATER_SPHERE
                && direction.m_82556_() > 1e-6) {
            pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(direction.f_82479_, direction.f_82481_)));
            // WATER_WAVE skips this second rotation, which uses the direction's y component
            // against its m_165924_ value.
            if (effect.shape() != JutsuVisuals.Shape.WATER_WAVE)
                pose.m_252781_(Axis.f_252529_.m_252961_(-(float) Math.atan2(
                        direction.f_82480_, direction.m_165924_())));
        }
        pose.m_85841_(size, size, size);
        // Effects of 4 ticks or fewer, and effects whose rightHandEntity() is -2, are drawn at
        // full strength with no fade.
        boolean refreshed = effect.ticks() <= 4 || effect.rightHandEntity() == -2;
        // Otherwise alpha fades linearly over the last min(5, ticks) units of age. Example: ticks
        // 20 and age 17 give (20 − 17) / 5 = 0.6, so alpha is round(230 × 0.6) = 138. At age 10
        // the ratio is 2 and clamps to 1, giving 230.
        float fade = refreshed ? 1.0F : Math.min(1.0F,
                Math.max(0.0F, (effect.ticks() - age) / Math.min(5.0F, effect.ticks())));
        // The span length is divided by size because the pose is already scaled, so the stream is
        // built in scaled units. size is also passed as worldSize for the ring's inner hole.
        mesh(pose, out, effect.shape(), effect.color(), Math.round(230.0F * fade), time,
                age / Math.max(1, effect.ticks()), delta.m_82553_() / size, size);
        pose.m_85849_();
        return true;
    }

    /**
     * Overload for callers without a world size; worldSize 1.0 only affects WATER_RING.
     */
    public static void mesh(PoseStack pose, VertexConsumer out, JutsuVisuals.Shape shape,
                            int color, int alpha, float time, float progress, double length) {
        mesh(pose, out, shape, color, alpha, time, progress, length, 1.0);
    }

    /**
     * Clamps alpha, then builds the shape in the current pose. FIRE_STREAM length is clamped to
     * [0.3, 96]. WATER_RING reuses the pool builder with a raised rim and an inner hole whose
     * fraction ElementalVisualBounds derives from worldSize, while WATER_POOL keeps the full disc
     * with inner 0.
     */
    public static void mesh(PoseStack pose, VertexConsumer out, JutsuVisuals.Shape shape,
                            int color, int alpha, float time, float progress, double length,
                            double worldSize) {
        // Builders scale alpha down further (3/5, 1/2, 1/4 and so on), so clamping here keeps
        // every derived vertex alpha within 0..255.
        alpha = Math.max(0, Math.min(255, alpha));
        pose.m_85836_();
        switch (shape) {
            case FIRE_ORB -> fireball(pose, out, color, alpha, time);
            case FIRE_STREAM -> fireStream(pose, out, color, alpha, time,
                    Math.max(0.3, Math.min(96.0, length)));
            case WATER_SPHERE -> waterSphere(pose, out, color, alpha, time);
            case WATER_POOL, WATER_RING -> waterPool(pose, out, color, alpha, time,
                    shape == JutsuVisuals.Shape.WATER_RING,
                    shape == JutsuVisuals.Shape.WATER_RING
                            ? ElementalVisualBounds.waterRingInnerFraction(worldSize) : 0.0);
            case WATER_MIRROR -> waterMirror(pose, out, color, alpha, time);
            case WATER_WAVE -> waterWave(pose, out, color, alpha, time);
            default -> {
            }
        }
        pose.m_85849_();
    }

    /**
     * A closed, billowing body with seven outer flame tongues spaced evenly around it and three
     * smaller inner ones, all coloured from firePalette.
     */
    private static void fireball(PoseStack pose, VertexConsumer out, int color, int alpha,
                                 float time) {
        int[] palette = firePalette(color);
        fireBody(pose, out, 0.94, 1.12, palette[0], alpha, time, 2);
        // Tongue angles are 2π/7 apart plus a shared slow sway, and colours alternate between
        // palette entries 0 and 1 by tongue parity.
        for (int tongue = 0; tongue < 7; tongue++) {
            double angle = tongue * Math.PI * 2.0 / 7.0
                    + 0.16 * Math.sin(time * 0.035);
            // Reach cycles through three base lengths by tongue % 3 (1.26, 1.51 and 1.76), each
            // flickering by up to ±0.15.
            double reach = 1.26 + (tongue % 3) * 0.25
                    + Math.sin(time * 0.095 + tongue * 1.7) * 0.15;
            flameTongue(pose, out, angle, 0.76, -0.18, reach, 0.33,
                    palette[tongue % 2], alpha, time, tongue);
        }
        // Inner tongues sit at z 0.48 on radius 0.5 and are drawn at three quarters of alpha.
        // Their seeds of 8 to 10 keep their curl phases apart from the outer seven.
        for (int tongue = 0; tongue < 3; tongue++)
            flameTongue(pose, out, tongue * 2.1 + 0.6, 0.5, 0.48, 0.56, 0.23,
                    palette[1], alpha * 3 / 4, time, tongue + 8);
    }

    /**
     * Sweeps a 16 × 28 grid of firePoint samples, with t along the body and a around it, emitting
     * smooth quads with finite-difference normals. UVs follow the grid so the sprite wraps once
     * around. layer only shifts the billow phase.
     */
    private static void fireBody(PoseStack pose, VertexConsumer out, double radius,
                                 double depth, int color, int alpha, float time, int layer) {
        int rings = 16, sides = 28;
        for (int ring = 0; ring < rings; ring++) for (int side = 0; side < sides; side++) {
            double t = ring / (double) rings, u = (ring + 1) / (double) rings;
            double a = side * Math.PI * 2.0 / sides, b = (side + 1) * Math.PI * 2.0 / sides;
            smoothFace(pose, out,
                    firePoint(t, a, radius, depth, time, layer),
                    firePoint(t, b, radius, depth, time, layer),
                    firePoint(u, b, radius, depth, time, layer),
                    firePoint(u, a, radius, depth, time, layer),
                    fireNormal(t, a, radius, depth, time, layer),
                    fireNormal(t, b, radius, depth, time, layer),
                    fireNormal(u, b, radius, depth, time, layer),
                    fireNormal(u, a, radius, depth, time, layer),
                    color, alpha, side / (float) sides, (side + 1) / (float) sides,
                    (float) t, (float) u);
        }
    }

    private static Vec3 firePoint(double t, double a, double radius, double depth, float time,
                                  int layer) {
        // sin(πt) is zero at both t = 0 and t = 1, so the radius collapses there and the body
        // closes at both ends; the 0.72 power broadens the middle. Example: t = 0.5 gives envelope
        // 1, and t = 0.1 gives about 0.43.
        double envelope = Math.pow(Math.max(0.0, Math.sin(t * Math.PI)), 0.72);
        double billow = 1.0
                + Math.sin(a * 3.0 + t * 7.0 - time * 0.105 + layer) * 0.052
                + Math.cos(a * 5.0 - t * 6.0 + time * 0.075) * 0.026;
        double r = radius * envelope * billow;
        // z runs from 0.84 × depth at t = 0 down to −1.18 × depth at t = 1. With the fireball's
        // depth of 1.12 that is about 0.94 to −1.32. The t² term lifts the t = 1 end slightly.
        return new Vec3(Math.cos(a) * r, Math.sin(a) * r + 0.12 * t * t,
                depth * (0.84 - 2.02 * t));
    }

    private static Vec3 fireNormal(double t, double a, double radius, double depth,
                                   float time, int layer) {
        // At the tips every sample in a ring is the same point, so the across difference would
        // vanish; fixed ±z normals are used there instead.
        if (t < 0.0001) return new Vec3(0, 0, 1);
        if (t > 0.9999) return new Vec3(0, 0, -1);
        // The normal comes from central differences with step 0.001 in both parameters. It is the
        // cross product of the along and across tangents, normalised by surfaceNormal, with t
        // clamped to [0, 1] for the along samples.
        Vec3 across = firePoint(t, a + 0.001, radius, depth, time, layer)
                .m_82546_(firePoint(t, a - 0.001, radius, depth, time, layer));
        Vec3 along = firePoint(Math.min(1, t + 0.001), a, radius, depth, time, layer)
                .m_82546_(firePoint(Math.max(0, t - 0.001), a, radius, depth, time, layer));
        return surfaceNormal(along.m_82537_(across));
    }

    /**
     * Builds a tapered strip from seven segments of tonguePoint samples. across is radial turned
     * 90 degrees in the xy plane and gives the strip its width direction.
     */
    private static void flameTongue(PoseStack pose, VertexConsumer out, double angle,
                                    double radius, double z, double reach, double width,
                                    int color, int alpha, float time, int seed) {
        Vec3 radial = new Vec3(Math.cos(angle), Math.sin(angle), 0);
        Vec3 across = new Vec3(-radial.f_82480_, radial.f_82479_, 0);
        for (int step = 0; step < 7; step++) {
            double t = step / 7.0, u = (step + 1) / 7.0;
            Vec3 a = tonguePoint(radial, across, radius, z, reach, t, time, seed);
            Vec3 b = tonguePoint(radial, across, radius, z, reach, u, time, seed);
            // Width shrinks by (1 − t)^1.3, reaching zero at the tip. Alpha falls from 0.88 ×
            // alpha at the base to about 0.41 × alpha on the last segment (t = 6/7).
            double wa = width * Math.pow(1.0 - t, 1.3);
            double wb = width * Math.pow(1.0 - u, 1.3);
            face(pose, out, a.m_82549_(across.m_82490_(wa)), a.m_82546_(across.m_82490_(wa)),
                    b.m_82546_(across.m_82490_(wb)), b.m_82549_(across.m_82490_(wb)), color,
                    (int) (alpha * (0.88 - t * 0.55)), 0, 1, (float) t, (float) u);
        }
    }

    /**
     * The point moves outward along radial, bulging by up to 0.30 mid-way, and drifts sideways by
     * a time-driven curl that grows with t². It rises by 0.16 t² and travels from z down to z −
     * reach.
     */
    private static Vec3 tonguePoint(Vec3 radial, Vec3 across, double radius, double z,
                                    double reach, double t, float time, int seed) {
        double curl = Math.sin(t * 3.8 + time * 0.095 + seed * 1.8) * t * t * 0.32;
        return radial.m_82490_(radius + Math.sin(t * Math.PI) * 0.30 + t * 0.07)
                .m_82549_(across.m_82490_(curl))
                .m_82520_(0, t * t * 0.16, z - t * reach);
    }

    /**
     * Builds three nested tapered tubes plus six tongues at the far end. Each tube is first
     * sampled into a point and normal grid so neighbouring quads share exact vertices, then capped
     * at z = 0 and z = length with fans.
     */
    private static void fireStream(PoseStack pose, VertexConsumer out, int color, int alpha,
                                   float time, double length) {
        int[] palette = firePalette(color);
        // Slice count is three per unit of length, kept within 10..48. Example: length 5 gives 15,
        // length 2 gives 6 raised to 10, and length 20 gives 60 capped at 48.
        int slices = Math.max(10, Math.min(48, (int) Math.ceil(length * 3.0)));
        int sides = 24;
        // Layer 0 is the inner tube at scale 0.40, coloured palette[2] at full alpha. Layer 1 at
        // 0.73 uses palette[1] at 3/4, and layer 2 at 1.0 uses palette[0] at 1/2.
        for (int layer = 0; layer < 3; layer++) {
            double scale = layer == 0 ? 0.40 : layer == 1 ? 0.73 : 1.0;
            // One extra column per ring duplicates the seam at angle 2π, so side + 1 stays a valid
            // index for the last quad.
            int stride = sides + 1;
            Vec3[] points = new Vec3[(slices + 1) * stride];
            Vec3[] normals = new Vec3[points.length];
            for (int sample = 0; sample <= slices; sample++) {
                for (int side = 0; side <= sides; side++) {
                    double t = sample / (double) slices;
                    double angle = side * Math.PI * 2.0 / sides;
                    int index = sample * stride + side;
                    points[index] = streamPoint(t, angle, scale, length, time);
                    normals[index] = streamNormal(t, angle, scale, length, time);
                }
            }
            for (int slice = 0; slice < slices; slice++) for (int side = 0; side < sides; side++) {
                double t = slice / (double) slices, u = (slice + 1) / (double) slices;
                int first = slice * stride + side;
                int next = (slice + 1) * stride + side;
                smoothFace(pose, out, points[first], points[first + 1], points[next + 1],
                        points[next], normals[first], normals[first + 1], normals[next + 1],
                        normals[next], palette[2 - layer], alpha * (4 - layer) / 4,
                        side / (float) sides, (side + 1) / (float) sides, (float) t,
                        (float) u);
            }
            // Each cap is a fan of triangles written as quads whose first and fourth vertices are
            // the same axis point. faceUv takes its normal from the first three vertices, which
            // stay distinct. The end cap lists its ring points in reverse order so it faces the
            // other way.
            for (int side = 0; side < sides; side++) {
                face(pose, out, new Vec3(0, 0, 0), points[side], points[side + 1],
                        new Vec3(0, 0, 0), palette[2 - layer], alpha * (4 - layer) / 4,
                        0, 1, 0, 1);
                face(pose, out, new Vec3(0, 0, length), points[slices * stride + side + 1],
                        points[slices * stride + side], new Vec3(0, 0, length),
                        palette[2 - layer], alpha * (4 - layer) / 4, 0, 1, 0, 1);
            }
        }
        // Six tongues 60 degrees apart drift round slowly with time. Each is placed at the far end
        // of the stream and turned 180 degrees before it is drawn.
        for (int tongue = 0; tongue < 6; tongue++) {
            double angle = tongue * Math.PI / 3.0 + time * 0.018;
            pose.m_85836_();
            pose.m_85837_(0, 0, length);
            pose.m_252781_(Axis.f_252436_.m_252977_(180));
            flameTongue(pose, out, angle, 0.55, -0.02, 0.65 + 0.12 * (tongue % 3), 0.20,
                    palette[tongue % 2], alpha * 2 / 3, time, tongue);
            pose.m_85849_();
        }
    }

    /**
     * Radius grows linearly from 0.11 × scale at t = 0 to 0.87 × scale at t = 1, with a small
     * travelling pulse. The sideways wobble is multiplied by t so the start stays on the axis.
     */
    private static Vec3 streamPoint(double t, double angle, double scale, double length,
                                    float time) {
        double pulse = 1.0
                + 0.035 * Math.sin(t * 13.0 - time * 0.18 + angle * 3.0)
                + 0.025 * Math.cos(angle * 5.0 + t * 9.0 + time * 0.09);
        double r = scale * (0.11 + 0.76 * t) * pulse;
        return new Vec3(Math.cos(angle) * r + Math.sin(t * 8.0 - time * 0.10) * t * 0.035,
                Math.sin(angle) * r + Math.sin(t * 5.0 - time * 0.07) * t * 0.04,
                t * length);
    }

    /**
     * Same central-difference scheme as fireNormal, but with across crossed into along, and with t
     * clamped at the ends.
     */
    private static Vec3 streamNormal(double t, double angle, double scale, double length,
                                     float time) {
        Vec3 across = streamPoint(t, angle + 0.001, scale, length, time)
                .m_82546_(streamPoint(t, angle - 0.001, scale, length, time));
        Vec3 along = streamPoint(Math.min(1, t + 0.001), angle, scale, length, time)
                .m_82546_(streamPoint(Math.max(0, t - 0.001), angle, scale, length, time));
        return surfaceNormal(across.m_82537_(along));
    }

    /**
     * A detailed ellipsoid body at 3/5 alpha with four small droplets around it. The droplets are
     * tinted halfway toward a fixed pale colour, drawn at half alpha and offset in time by 8 per
     * drop.
     */
    private static void waterSphere(PoseStack pose, VertexConsumer out, int color, int alpha,
                                    float time) {
        int body = waterColor(color);
        liquidEllipsoid(pose, out, Vec3.f_82478_, new Vec3(0.98, 1.0, 0.98), body,
                alpha * 3 / 5, time, true);
        // Each drop swings ±1.04 in x and ±0.52 in y at 0.7 times the rate, tracing a looping path
        // in a fixed z plane. Even drops sit at z −0.45 and odd ones at −0.65.
        for (int drop = 0; drop < 4; drop++) {
            double phase = time * 0.045 + drop * 1.7;
            Vec3 at = new Vec3(Math.cos(phase) * 1.04, Math.sin(phase * 0.7) * 0.52,
                    -0.45 - (drop % 2) * 0.20);
            liquidEllipsoid(pose, out, at, new Vec3(0.045, 0.075, 0.040),
                    mix(body, 0xD3F8FF, 0.50), alpha / 2, time + drop * 8, false);
        }
    }

    /**
     * Tessellates a unit sphere by latitude rows and longitude columns, then scales each point per
     * axis and moves it to center. detailed selects 20 × 32 quads; otherwise 6 × 10 are used for
     * small droplets.
     */
    private static void liquidEllipsoid(PoseStack pose, VertexConsumer out, Vec3 center,
                                        Vec3 scale, int color, int alpha, float time,
                                        boolean detailed) {
        int rows = detailed ? 20 : 6, columns = detailed ? 32 : 10;
        for (int row = 0; row < rows; row++) for (int column = 0; column < columns; column++) {
            double a = row * Math.PI / rows - Math.PI / 2,
                    b = (row + 1) * Math.PI / rows - Math.PI / 2;
            double c = column * Math.PI * 2 / columns, d = (column + 1) * Math.PI * 2 / columns;
            Vec3 first = liquidPoint(a, c, time), second = liquidPoint(a, d, time);
            Vec3 third = liquidPoint(b, d, time), fourth = liquidPoint(b, c, time);
            smoothFace(pose, out, at(first, center, scale), at(second, center, scale),
                    at(third, center, scale), at(fourth, center, scale),
                    liquidNormal(first, scale), liquidNormal(second, scale),
                    liquidNormal(third, scale), liquidNormal(fourth, scale), color, alpha,
                    column / (float) columns, (column + 1) / (float) columns,
                    row / (float) rows, (row + 1) / (float) rows);
        }
    }

    /**
     * The ripple is multiplied by cos²(latitude), which is zero at the poles. Every column's pole
     * vertex therefore stays at the same point, and the sphere stays closed.
     */
    private static Vec3 liquidPoint(double latitude, double angle, float time) {
        double radius = 1.0 + Math.cos(latitude) * Math.cos(latitude)
                * (0.013 * Math.sin(angle * 3.0 + time * 0.055)
                + 0.008 * Math.sin(latitude * 7.0 - time * 0.07));
        return new Vec3(Math.cos(latitude) * Math.cos(angle),
                Math.sin(latitude), Math.cos(latitude) * Math.sin(angle)).m_82490_(radius);
    }

    /**
     * Applies the per-axis scale to the point, then the offset; the centre itself is not scaled.
     */
    private static Vec3 at(Vec3 point, Vec3 center, Vec3 scale) {
        return center.m_82520_(point.f_82479_ * scale.f_82479_, point.f_82480_ * scale.f_82480_,
                point.f_82481_ * scale.f_82481_);
    }

    /**
     * Dividing the unit-sphere point by the per-axis scale gives the gradient direction of the
     * scaled ellipsoid, which is its surface normal. The scaled point itself would tilt the
     * normals on flattened shapes.
     */
    private static Vec3 liquidNormal(Vec3 point, Vec3 scale) {
        return new Vec3(point.f_82479_ / scale.f_82479_, point.f_82480_ / scale.f_82480_,
                point.f_82481_ / scale.f_82481_).m_82541_();
    }

    /**
     * Builds a flat disc, or a ring when raised is set, from 7 radial bands × 40 segments between
     * inner and radius 1. It adds a skirt under the outermost band and five drifting highlight
     * patches, and for rings seven splash droplets on the rim.
     */
    private static void waterPool(PoseStack pose, VertexConsumer out, int color, int alpha,
                                  float time, boolean raised, double inner) {
        int body = waterColor(color);
        int radial = 7, sides = 40;
        for (int ring = 0; ring < radial; ring++) for (int segment = 0; segment < sides; segment++) {
            // Bands split the span from inner to 1 evenly. Example: inner 0.3 gives band edges
            // 0.3, 0.4, … 1.0.
            double r = inner + (1.0 - inner) * ring / radial;
            double s = inner + (1.0 - inner) * (ring + 1) / radial;
            double a = segment * Math.PI * 2 / sides, b = (segment + 1) * Math.PI * 2 / sides;
            Vec3 first = poolPoint(r, a, time, raised), next = poolPoint(r, b, time, raised);
            Vec3 outer = poolPoint(s, b, time, raised), other = poolPoint(s, a, time, raised);
            // The blend fraction swings between −0.04 and 0.24, and mix clamps the negative part
            // to 0, so some bands show the plain body colour.
            int shade = mix(body, 0x96DCEC, 0.10 + 0.14 * Math.sin((r + s) * 6.0 - time * 0.045));
            groundFace(pose, out, first, next, outer, other, shade, alpha * 3 / 5);
            // The outermost ring gets a short skirt hanging below the surface.
            if (ring == radial - 1) groundFace(pose, out, other, outer,
                    new Vec3(outer.f_82479_, -0.04, outer.f_82481_),
                    new Vec3(other.f_82479_, -0.04, other.f_82481_),
                    body, alpha / 2);
        }
        // Patches are spaced 0.29 apart in x, from −0.65 to 0.51, and drift in z with time. On a
        // ring, a patch whose centre falls inside the hole is skipped, and the rest are lifted by
        // 0.08.
        for (int patch = 0; patch < 5; patch++) {
            double x = -0.65 + patch * 0.29;
            double z = 0.12 + Math.sin(time * 0.025 + patch * 1.4) * 0.19;
            if (raised && Math.hypot(x, z) < inner) continue;
            Vec3 center = new Vec3(x, 0.055 + (raised ? 0.08 : 0.0), z);
            face(pose, out, center.m_82520_(-0.12, 0, -0.028), center.m_82520_(0.14, 0, -0.045),
                    center.m_82520_(0.20, 0, 0.016), center.m_82520_(-0.09, 0, 0.045),
                    0xC7EFF6, alpha / 4, 0, 1, 0, 1);
        }
        // Seven droplets 2π/7 apart at radius 0.93, bobbing between heights 0.20 and 0.36.
        if (raised) for (int splash = 0; splash < 7; splash++) {
            double angle = splash * Math.PI * 2 / 7.0 + 0.10 * Math.sin(time * 0.040);
            double height = 0.18 + 0.08 * Math.sin(time * 0.080 + splash * 1.5);
            Vec3 at = new Vec3(Math.cos(angle) * 0.93, 0.10 + height, Math.sin(angle) * 0.93);
            liquidEllipsoid(pose, out, at, new Vec3(0.035, 0.060, 0.035),
                    0xB4EDFF, alpha / 2, time, false);
        }
    }

    private static Vec3 poolPoint(double radius, double angle, float time, boolean raised) {
        // The ripple amplitude is scaled by radius, so the centre of the disc stays flat.
        double wave = Math.sin(radius * 12.0 - time * 0.080 + Math.sin(angle * 3.0) * 0.40) * 0.012 * radius;
        // The raised lip grows as radius⁵, so it is almost flat inside and climbs near the edge:
        // radius 1 adds 0.11 ± 0.035, while radius 0.5 adds only about 0.0034.
        double height = 0.028 + wave + (raised
                ? Math.pow(radius, 5.0) * (0.11 + Math.sin(angle * 7.0 - time * 0.050) * 0.035) : 0.0);
        return new Vec3(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
    }

    private static void waterMirror(PoseStack pose, VertexConsumer out, int color, int alpha,
                                    float time) {
        // A flattened ellipsoid stood upright forms the mirror body.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252529_.m_252977_(90));
        pose.m_85841_(1.0F, 0.07F, 1.18F);
        liquidEllipsoid(pose, out, Vec3.f_82478_, new Vec3(1.0, 1.0, 1.0), waterColor(color),
                alpha * 3 / 5, time, true);
        pose.m_85849_();
        for (int streak = 0; streak < 3; streak++) {
            double y = -0.5 + streak * 0.42 + Math.sin(time * 0.035 + streak) * 0.025;
            // sqrt(1 − y²) is the unit circle's half-chord at height y, so streaks narrow toward
            // the top and bottom. Example: y −0.5 gives a width of 0.866 × 0.62 ≈ 0.54.
            double width = Math.sqrt(1.0 - y * y) * 0.62;
            face(pose, out, new Vec3(-width, y - 0.06, -0.073), new Vec3(width, y + 0.08, -0.073),
                    new Vec3(width * 0.88, y + 0.14, -0.073), new Vec3(-width * 0.9, y, -0.073),
                    0xD0F6FF, alpha / 4, 0, 1, 0, 1);
        }
    }

    /**
     * Sweeps the cross-section profile along x from −1.3 to 1.3 on a 40 × 40 grid of smooth quads.
     * It then closes both ends with fans and adds a whitewash strip near the top of the profile
     * and three foam droplets.
     */
    private static void waterWave(PoseStack pose, VertexConsumer out, int color, int alpha,
                                  float time) {
        int body = waterColor(color);
        int spans = 40, sections = 40;
        for (int span = 0; span < spans; span++) for (int section = 0; section < sections; section++) {
            double half = 1.30;
            double x = -half + 2 * half * span / spans;
            double next = -half + 2 * half * (span + 1) / spans;
            double t = section / (double) sections, u = (section + 1) / (double) sections;
            Vec3 a = wavePoint(x, t, time), b = wavePoint(next, t, time);
            Vec3 c = wavePoint(next, u, time), d = wavePoint(x, u, time);
            smoothFace(pose, out, a, b, c, d,
                    waveNormal(x, t, time), waveNormal(next, t, time),
                    waveNormal(next, u, time), waveNormal(x, u, time), body,
                    alpha * 3 / 5, span / (float) spans, (span + 1) / (float) spans,
                    (float) t, (float) u);
        }
        // Close both ends of the wave with fans toward a point near the ground.
        for (int side : new int[]{-1, 1}) for (int section = 0; section < sections; section++) {
            Vec3 center = new Vec3(side * 1.3, 0.075, 0.02);
            Vec3 a = wavePoint(side * 1.3, section / (double) sections, time);
            Vec3 b = wavePoint(side * 1.3, (section + 1) / (double) sections, time);
            // Triangle: the fourth vertex repeats the third.
            face(pose, out, center, a, b, b, body, alpha * 3 / 5, 0, 1, 0, 1);
        }
        // Whitewash strip along the crest, lifted slightly along the surface normal.
        for (int patch = 0; patch < 40; patch++) {
            // Patches start at x −1.22 and step by 0.061 while each spans 0.062, so neighbours
            // overlap slightly; the last one ends near x 1.22.
            double x = -1.22 + patch * 0.061, next = x + 0.062;
            // A t of about 0.445 places the strip at profile sample 4.45, between the points
            // (0.10, 1.24) and (0.40, 1.23), the highest part of the profile.
            double t = 0.445 + 0.007 * Math.sin(x * 7.0 + time * 0.035);
            double nextT = 0.445 + 0.007 * Math.sin(next * 7.0 + time * 0.035);
            double width = 0.014 + 0.008 * Math.sin(x * 11.0 - time * 0.045);
            double nextWidth = 0.014 + 0.008 * Math.sin(next * 11.0 - time * 0.045);
            // The 0.006 lift along the normal keeps the strip off the exact surface of the wave
            // body beneath it.
            Vec3 a = wavePoint(x, t, time).m_82549_(waveNormal(x, t, time).m_82490_(0.006));
            Vec3 b = wavePoint(next, nextT, time).m_82549_(waveNormal(next, nextT, time).m_82490_(0.006));
            Vec3 c = wavePoint(next, nextT + nextWidth, time).m_82549_(
                    waveNormal(next, nextT + nextWidth, time).m_82490_(0.006));
            Vec3 d = wavePoint(x, t + width, time).m_82549_(waveNormal(x, t + width, time).m_82490_(0.006));
            // Opacity fades toward the ends. At x 0 it is 0.32 × alpha. At x 1.22 the base 1 −
            // 1.4884 / 1.55 ≈ 0.040, raised to 0.6, gives about 0.14, so about 0.046 × alpha.
            int opacity = (int) (alpha * 0.32 * Math.pow(Math.max(0, 1.0 - x * x / 1.55), 0.6));
            face(pose, out, a, b, c, d, 0xD4F4F5, opacity, patch / 40f, (patch + 1) / 40f, 0.42f, 0.46f);
        }
        // Three droplets at x −0.71, −0.05 and 0.61 sit at profile position 0.48 and rise 0.055 to
        // 0.15 above the surface, each with its own phase.
        for (int splash = 0; splash < 3; splash++) {
            double phase = time * 0.045 + splash * 2.17;
            // Foam droplets are placed relative to the wave surface.
            double x = -0.71 + splash * 0.66;
            Vec3 at = wavePoint(x, 0.48, time).m_82520_(Math.sin(phase) * 0.07, 0.055 + 0.095 * (0.5 + 0.5 * Math.sin(phase)),
                    0.08 + 0.06 * Math.cos(phase));
            liquidEllipsoid(pose, out, at, new Vec3(0.025, 0.040, 0.024),
                    0xB7EDFA, alpha / 3, time, false);
        }
    }

    /**
     * Control points of the wave's cross-section as (z, y) pairs. The z values rise to 0.67, step
     * back to 0.55, then go on to 0.80, so the outline doubles back on itself. The final entry
     * repeats the first so the loop closes.
     */
    private static final double[][] WAVE_PROFILE = {
            {-1.02, 0.015}, {-0.80, 0.16}, {-0.53, 0.55}, {-0.23, 0.98}, {0.10, 1.24},
            {0.40, 1.23}, {0.67, 1.03}, {0.55, 0.82}, {0.80, 0.25}, {1.01, 0.015},
            {-1.02, 0.015}
    };

    private static Vec3 wavePoint(double x, double t, float time) {
        // t maps onto the ten spans between the 11 points. index is capped at 9, so t = 1 gives
        // span 9 with f = 1 and lands on the last point rather than past the array.
        double sample = t * (WAVE_PROFILE.length - 1);
        int index = Math.min(WAVE_PROFILE.length - 2, (int) sample);
        double f = sample - index;
        // Neighbours outside the table are clamped to the end points. Example: t 0.445 gives
        // sample 4.45, index 4 and f 0.45, using points 3, 4, 5 and 6.
        double[] a = WAVE_PROFILE[Math.max(0, index - 1)], b = WAVE_PROFILE[index],
                c = WAVE_PROFILE[index + 1], d = WAVE_PROFILE[Math.min(WAVE_PROFILE.length - 1, index + 2)];
        double z = catmull(a[0], b[0], c[0], d[0], f);
        double y = catmull(a[1], b[1], c[1], d[1], f);
        // Taper the height toward both ends and add a small travelling ripple.
        double edge = Math.pow(Math.max(0.0, 1.0 - Math.pow(x / 1.305, 2.0)), 0.37);
        // Height is floored at 0.005. Both ripples are scaled by sin(πt), which is zero at t 0 and
        // 1, so the matching first and last profile points stay equal. At x ±1.3 the taper (1 −
        // (x/1.305)²)^0.37 still leaves about 0.17 of the height.
        y = Math.max(0.005, y * edge + Math.sin(x * 4.5 + time * 0.065 + t * 7.0) * 0.034 * Math.sin(t * Math.PI));
        return new Vec3(x, y, z + Math.sin(x * 3.0 - time * 0.045) * 0.045 * Math.sin(t * Math.PI));
    }

    /**
     * Catmull-Rom interpolation between b and c: it returns b at t 0 and c at t 1, with a and d
     * shaping the tangents.
     */
    private static double catmull(double a, double b, double c, double d, double t) {
        return 0.5 * ((2 * b) + (-a + c) * t
                + (2 * a - 5 * b + 4 * c - d) * t * t
                + (-a + 3 * b - 3 * c + d) * t * t * t);
    }

    /**
     * Central differences with step 0.001, clamped to the sampled ranges. Where the tangents
     * vanish, surfaceNormal returns zero and the fallback points straight up.
     */
    private static Vec3 waveNormal(double x, double t, float time) {
        Vec3 across = wavePoint(Math.min(1.3, x + 0.001), t, time)
                .m_82546_(wavePoint(Math.max(-1.3, x - 0.001), t, time));
        Vec3 along = wavePoint(x, Math.min(1, t + 0.001), time)
                .m_82546_(wavePoint(x, Math.max(0, t - 0.001), time));
        Vec3 normal = surfaceNormal(along.m_82537_(across));
        return normal.m_82556_() < 1e-6 ? new Vec3(0, 1, 0) : normal;
    }

    private static int waterColor(int color) {
        int red = color >> 16 & 255, green = color >> 8 & 255, blue = color & 255;
        // Bluish inputs, with blue at least red and at least 0.95 × green, are pulled 20 percent
        // toward a fixed blue; other colours pass unchanged. Example: 0x3366FF qualifies because
        // 255 ≥ 51 and 255 ≥ 96.9.
        return blue >= red && blue >= green * 0.95 ? mix(color, 0x1379B9, 0.20) : color;
    }

    /**
     * Picks three colours by the input's channels, tested in order: dark inputs (channel sum below
     * 165), inputs with both red and blue over 1.2 × green (derived from the input itself), inputs
     * with more blue than red, and everything else. Example: 0xFF4400 has sum 323 and blue 0, so
     * it falls through to the last palette.
     */
    private static int[] firePalette(int color) {
        int red = color >> 16 & 255, green = color >> 8 & 255, blue = color & 255;
        if (red + green + blue < 165)
            return new int[]{0x0E0914, 0x26132F, 0x68427A};
        if (blue > green * 1.2 && red > green * 1.2)
            return new int[]{mix(color, 0x4B1968, 0.30), color, mix(color, 0xF5D5FF, 0.65)};
        if (blue > red)
            return new int[]{0x1742BC, 0x4AA9FF, 0xDCF8FF};
        return new int[]{0xFF873C, 0xFFD67F, 0xFFFFD8};
    }

    /**
     * Blends each 8-bit channel linearly, with the fraction clamped to [0, 1], and truncates; bits
     * above 24 are dropped. Example: mix(0x000000, 0xFFFFFF, 0.5) gives 127 per channel, or
     * 0x7F7F7F.
     */
    private static int mix(int a, int b, double fraction) {
        fraction = Math.max(0, Math.min(1, fraction));
        int r = (int) ((a >> 16 & 255) * (1 - fraction) + (b >> 16 & 255) * fraction);
        int g = (int) ((a >> 8 & 255) * (1 - fraction) + (b >> 8 & 255) * fraction);
        int blue = (int) ((a & 255) * (1 - fraction) + (b & 255) * fraction);
        return r << 16 | g << 8 | blue;
    }

    /**
     * UVs are a top-down projection of x and z from [−1, 1] onto [0, 1], so the texture stays put
     * across the disc however it is split into quads.
     */
    private static void groundFace(PoseStack pose, VertexConsumer out, Vec3 a, Vec3 b,
                                   Vec3 c, Vec3 d, int color, int alpha) {
        faceUv(pose, out, a, b, c, d, color, alpha,
                (float) (a.f_82479_ * 0.5 + 0.5), (float) (a.f_82481_ * 0.5 + 0.5),
                (float) (b.f_82479_ * 0.5 + 0.5), (float) (b.f_82481_ * 0.5 + 0.5),
                (float) (c.f_82479_ * 0.5 + 0.5), (float) (c.f_82481_ * 0.5 + 0.5),
                (float) (d.f_82479_ * 0.5 + 0.5), (float) (d.f_82481_ * 0.5 + 0.5));
    }

    /**
     * u and v bound the first texture axis and s and t the second. They are assigned around the
     * quad as a (u, s), b (v, s), c (v, t) and d (u, t), matching smoothFace.
     */
    private static void face(PoseStack pose, VertexConsumer out, Vec3 a, Vec3 b, Vec3 c,
                             Vec3 d, int color, int alpha, float u, float v, float s,
                             float t) {
        faceUv(pose, out, a, b, c, d, color, alpha, u, s, v, s, v, t, u, t);
    }

    /**
     * Unlike face, each corner carries its own normal, passed through as given, so shading blends
     * across neighbouring quads.
     */
    private static void smoothFace(PoseStack pose, VertexConsumer out, Vec3 a, Vec3 b,
                                   Vec3 c, Vec3 d, Vec3 an, Vec3 bn, Vec3 cn, Vec3 dn,
                                   int color, int alpha, float u, float v, float s, float t) {
        vertex(pose, out, a, an, color, alpha, u, s);
        vertex(pose, out, b, bn, color, alpha, v, s);
        vertex(pose, out, c, cn, color, alpha, v, t);
        vertex(pose, out, d, dn, color, alpha, u, t);
    }

    /**
     * One flat normal for all four corners, from the cross product of (b − a) and (c − a).
     */
    private static void faceUv(PoseStack pose, VertexConsumer out, Vec3 a, Vec3 b, Vec3 c,
                               Vec3 d, int color, int alpha, float au, float av,
                               float bu, float bv, float cu, float cv, float du, float dv) {
        Vec3 normal = surfaceNormal(b.m_82546_(a).m_82537_(c.m_82546_(a)));
        // Fall back to the other triangle when the first one is degenerate.
        if (normal.m_82556_() < 1e-6) normal = surfaceNormal(c.m_82546_(b).m_82537_(d.m_82546_(b)));
        // When both triangles are degenerate the quad is skipped entirely, and no vertices are
        // written for it.
        if (normal.m_82556_() < 1e-6) return;
        vertex(pose, out, a, normal, color, alpha, au, av);
        vertex(pose, out, b, normal, color, alpha, bu, bv);
        vertex(pose, out, c, normal, color, alpha, cu, cv);
        vertex(pose, out, d, normal, color, alpha, du, dv);
    }

    /**
     * Texture coordinates are clamped to [0, 1] before they are written, because AtlasConsumer
     * maps that range into the sprite. Light is always FULL_BRIGHT, and the overlay is a fixed
     * constant.
     */
    private static void vertex(PoseStack pose, VertexConsumer out, Vec3 point, Vec3 normal,
                               int color, int alpha, float u, float v) {
        out.m_252986_(pose.m_85850_().m_252922_(), (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, alpha)
                .m_7421_(Math.max(0, Math.min(1, u)), Math.max(0, Math.min(1, v)))
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(FULL_BRIGHT)
                .m_252939_(pose.m_85850_().m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_,
                        (float) normal.f_82481_)
                .m_5752_();
    }

    /**
     * Returns the unit vector, or the zero vector when the squared length is not finite or is at
     * most 1e-24. Callers detect that zero with a 1e-6 threshold.
     */
    private static Vec3 surfaceNormal(Vec3 value) {
        double lengthSquared = value.m_82556_();
        return Double.isFinite(lengthSquared) && lengthSquared > 1e-24
                ? value.m_82490_(1.0 / Math.sqrt(lengthSquared)) : Vec3.f_82478_;
    }

    /**
     * Forwards every call to delegate. The overriding methods that return a consumer return this
     * wrapper rather than the delegate, so chained calls keep passing through it.
     */
    private static final class AtlasConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final TextureAtlasSprite sprite;

        private AtlasConsumer(VertexConsumer delegate, TextureAtlasSprite sprite) {
            this.delegate = delegate;
            this.sprite = sprite;
        }

        @Override public VertexConsumer m_5483_(double x, double y, double z) { delegate.m_5483_(x,y,z); return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { delegate.m_6122_(r,g,b,a); return this; }
        /**
         * Maps a 0..1 coordinate into the sprite by scaling it by 16 and passing it to the
         * sprite's m_118367_ and m_118393_. Example: u 0.5 becomes 8.
         */
        @Override public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(sprite.m_118367_(u * 16), sprite.m_118393_(v * 16));
            return this;
        }
        @Override public VertexConsumer m_7122_(int u, int v) { delegate.m_7122_(u,v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { delegate.m_7120_(u,v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { delegate.m_5601_(x,y,z); return this; }
        @Override public void m_5752_() { delegate.m_5752_(); }
        @Override public void m_7404_(int r, int g, int b, int a) { delegate.m_7404_(r,g,b,a); }
        @Override public void m_141991_() { delegate.m_141991_(); }
    }
}
