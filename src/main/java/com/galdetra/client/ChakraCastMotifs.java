/*
 * Draws a ring of small shaped motifs around a caster while an ability plays, fading them in and
 * out with the effect's age. render computes one shared alpha and phase. For each motif it then
 * derives a lane angle and a wrapped 0..1 travel value, asks position for a point based on the
 * profile's style, and dispatches on the profile's family to one of the shape builders. Each
 * builder turns that point, angle and size into tubes and quads through JutsuEffectRenderer,
 * mostly via band and radial, all written into the same buffer with one matrix.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.AbilityVisualProfile;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Cast-path motifs drawn around the caster, shaped by the ability's family and placed by its style.
 * The local view draws fewer and smaller motifs than observers see.
 */
final class ChakraCastMotifs {
    private static final double TURN = Math.PI * 2.0;

    /**
     * Holds only static members, so no instances are made.
     */
    private ChakraCastMotifs() {
    }

    /**
     * Computes one fade alpha from age and opacity and returns early when it truncates to zero;
     * otherwise it draws every motif in a single pass. The persistent flag keeps motifs at full
     * strength instead of fading them out.
     */
    static void render(PoseStack pose, VertexConsumer buffer, AbilityVisualProfile profile, float age,
            float cast, float width, float height, float opacity, boolean firstPerson) {
        // Fade-in over the first 3 units of age: age 1.5 gives 0.5, and age 3 or more gives 1.
        double attack = Math.max(0.0F, Math.min(1.0F, age / 3.0F));
        // Non-persistent effects fade out between age 15 and 22. At age 18.5 this is (22 - 18.5) /
        // 7 = 0.5, and past 22 it clamps to 0.
        double release = profile.persistent() ? 1.0 : Math.max(0.0F, Math.min(1.0F, (22.0F - age) / 7.0F));
        // Peak is 225 at opacity 1, and opacity above 1 is clamped; with attack 1 and release 0.5
        // the int cast gives 112.
        int alpha = (int) (225.0F * Math.min(1.0F, opacity) * attack * release);
        // Covers age 0, a fully faded effect and zero opacity, so nothing is written to the
        // buffer.
        if (alpha <= 0) {
            return;
        }
        // slow sway with an 80-tick period on top of the steady drift
        double phase = (profile.variant() / 256.0) + age * 0.045
                + 0.028 * Math.sin(cast * TURN / 80.0);
        // Persistent effects slow their drift after age 18: the net rate becomes 0.045 - 0.029 =
        // 0.016 per unit of age, so held motifs creep rather than cycle quickly.
        if (profile.persistent() && age > 18.0F) {
            phase -= (age - 18.0F) * 0.028999999999999998;
        }
        // Three or four motifs in first person and five or six for observers, with the low bit of
        // variant adding the extra one.
        int motifs = (firstPerson ? 3 : 5) + (profile.variant() & 1);
        // Fetched once; every builder below writes vertices through this same matrix.
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (int i = 0; i < motifs; i++) {
            // Spreads motifs evenly around the circle, shifted by variant: with variant 128 and
            // five motifs, i = 0 sits at 0.1 of a turn and i = 1 at 0.3.
            double lane = (i + profile.variant() / 256.0) / motifs;
            // Adding multiples of the golden-ratio fraction staggers each motif's travel so they
            // do not move in step.
            double travel = phase + i * 0.61803398875;
            // Keeps only the fractional part, so travel stays in [0, 1) and wraps: phase 0.2 gives
            // 0.818 for i = 1 and 0.436 for i = 2.
            travel -= Math.floor(travel);
            double angle = TURN * lane;
            Vec3 center = position(profile.style(), angle, travel, width, height);
            // Grows with the caster width: width 0.6 gives 0.156, and first person shrinks that to
            // about 0.128.
            double scale = 0.105 + width * 0.085;
            if (firstPerson) {
                scale *= 0.82;
            }
            int color = profile.color();
            int accent = profile.accent();
            // Motifs brighten mid-path and dim at the ends: with alpha 225, travel 0.5 gives 225
            // and travel 0 gives 67.
            int itemAlpha = (int) (alpha * (0.30 + 0.70 * Math.sin(Math.PI * travel)));
            switch (profile.family()) {
                case FIRE, LAVA, SCORCH, EXPLOSION, BEAST, DRAGON -> flame(buffer, matrix, center, angle,
                        scale, travel, color, accent, itemAlpha);
                // Water, ink, dark, kamui and gravity get the tight curling ribbon, while wind,
                // swift and shadow get the looser, longer one.
                case WATER, INK, DARK, KAMUI, GRAVITY, WIND, SWIFT, SHADOW ->
                    ribbon(buffer, matrix, center, angle, scale, travel,
                            profile.family() == AbilityVisualProfile.Family.WATER
                                    || profile.family() == AbilityVisualProfile.Family.INK
                                    || profile.family() == AbilityVisualProfile.Family.DARK
                                    || profile.family() == AbilityVisualProfile.Family.KAMUI
                                    || profile.family() == AbilityVisualProfile.Family.GRAVITY,
                            color, accent, itemAlpha);
                case LIGHTNING, STORM -> lightning(buffer, matrix, center, angle, scale, travel, color,
                        accent, itemAlpha);
                case EARTH, CRYSTAL, STEEL, BONE, ICE, MAGNET -> {
                    boolean slender = profile.family() == AbilityVisualProfile.Family.ICE
                            || profile.family() == AbilityVisualProfile.Family.BONE
                            || profile.family() == AbilityVisualProfile.Family.STEEL;
                    // Ice, bone and steel become narrow tall crystals with radius 0.28 and height
                    // 1.7 of scale; the other families are squat, at 0.48 and 1.0.
                    faceted(buffer, matrix, center, angle, scale * (slender ? 0.28 : 0.48),
                            scale * (slender ? 1.7 : 1.0), color, accent, itemAlpha);
                }
                // The angle turns with travel, so folded shapes spin along their path; only
                // insects get the fluttering proportions.
                case PAPER, INSECT -> folded(buffer, matrix, center, angle + travel, scale, travel,
                        profile.family() == AbilityVisualProfile.Family.INSECT, color, accent, itemAlpha);
                case WOOD -> sprig(buffer, matrix, center, angle, scale, travel, color, accent, itemAlpha);
                case SAND, DUST, POISON, BOIL -> {
                    // Only even-indexed sand motifs also draw a sweeping trail: six band segments
                    // curling through 2.3 radians at three fifths of the alpha.
                    if (profile.family() == AbilityVisualProfile.Family.SAND && i % 2 == 0) {
                        Vec3 previous = center;
                        Vec3 previousSide = Vec3.f_82478_;
                        for (int step = 1; step <= 6; step++) {
                            double r = step / 6.0;
                            Vec3 next = center.m_82549_(radial(angle + r * 2.3, scale * r * 2.4))
                                    .m_82520_(0.0, scale * r * (1.25 + 0.40 * travel), 0.0);
                            // The trail's width vector follows a sine envelope, widest at the
                            // middle step and zero at the last step.
                            Vec3 side = radial(angle + r * 2.3 + 1.3, scale * 0.23 * Math.sin(r * Math.PI));
                            band(buffer, matrix, previous, next, previousSide, side, color, itemAlpha * 3 / 5);
                            previous = next;
                            previousSide = side;
                        }
                    }
                    // Three grains orbit the motif center as travel advances, each placed 0.28
                    // scale higher than the last and smaller, at 0.27, 0.216 and 0.162 of scale.
                    for (int grain = 0; grain < 3; grain++) {
                        double grainAngle = angle + travel * 3.7 + grain * 2.4;
                        Vec3 point = center.m_82520_(Math.cos(grainAngle) * scale * 0.60, grain * scale * 0.28,
                                Math.sin(grainAngle) * scale * 0.60);
                        double size = scale * (0.27 - grain * 0.054);
                        faceted(buffer, matrix, point, grainAngle, size, size * 1.20, color, accent, itemAlpha);
                    }
                }
                case SEAL, SUMMON -> glyph(buffer, matrix, center, angle, scale, color, accent, itemAlpha);
                case CHAKRA, YIN, YANG, YIN_YANG, TAIJUTSU, BYAKUGAN, SHARINGAN, SUSANOO -> stroke(buffer,
                        matrix, center, angle, scale, travel, color, accent, itemAlpha);
            }
        }
    }

    // Places a motif relative to the caster according to the ability style; travel runs 0..1 along its path.
    private static Vec3 position(AbilityVisualProfile.Style style, double angle, double travel,
            double width, double height) {
        // x and y are the lane direction; most styles use y as depth or as a height offset, not as
        // a vertical coordinate.
        double x = Math.cos(angle);
        double y = Math.sin(angle);
        // The sign of x, with x = 0 counted as +1, puts SENSE and UTILITY motifs on one side or
        // the other.
        double side = x < 0.0 ? -1.0 : 1.0;
        // A switch expression over an enum with no default must list every Style constant, so a
        // new style fails to compile until it gets a case here.
        return switch (style) {
            case GUARD -> new Vec3(x * width * (0.76 + 0.16 * travel),
                    height * (0.23 + 0.57 * travel), (0.45 + 0.42 * y) * width);
            // A low ring whose radius widens from 0.65 to 1.51 widths as travel goes from 0 to 1,
            // lifting slightly mid-path.
            case FIELD, SUMMON -> new Vec3(x * width * (0.65 + 0.86 * travel),
                    0.045 + 0.075 * Math.sin(travel * Math.PI), y * width * (0.65 + 0.86 * travel));
            // A spiral: the motif climbs from 0.12 to 0.92 of the height while turning 2 radians
            // at a fixed radius.
            case TRANSFORM -> new Vec3(Math.cos(angle + travel * 2.0) * width * 0.77,
                    height * (0.12 + 0.80 * travel), Math.sin(angle + travel * 2.0) * width * 0.77);
            // Motifs stream along negative z, from 0.14 to 1.74 widths, with their height set by
            // the lane.
            case MOVEMENT -> new Vec3(x * width * 0.58, height * (0.18 + 0.58 * (y + 1.0) * 0.5),
                    -width * (0.14 + 1.60 * travel));
            case WAVE -> new Vec3(x * width * (0.58 + 0.78 * travel),
                    height * (0.38 + 0.15 * y), width * (0.38 + travel));
            case SENSE -> new Vec3(side * width * (0.42 + travel * 0.53),
                    height * (0.80 + 0.09 * y), width * (0.10 + 0.28 * y));
            case WEAPON -> new Vec3(-width * (0.47 + 0.08 * x),
                    height * (0.44 + 0.28 * travel), width * (0.20 + 0.93 * travel));
            // Converges as it advances: the ring radius shrinks from 0.24 to 0.05 widths while z
            // grows from 0.28 to 1.30 widths.
            case BEAM -> new Vec3(-width * 0.38 + x * width * (0.24 - 0.19 * travel),
                    height * 0.57 + y * width * (0.24 - 0.19 * travel), width * (0.28 + 1.02 * travel));
            // Here the radius in x widens from 0.16 to 0.32 widths, while the vertical spread
            // stays fixed at 0.24 widths.
            case PROJECTILE -> new Vec3(-width * 0.52 + x * width * (0.16 + 0.16 * travel),
                    height * 0.58 + y * width * 0.24, width * (0.24 + 0.61 * travel));
            case UTILITY -> new Vec3(side * width * (0.36 + travel * 0.14),
                    height * (0.48 + 0.16 * travel), width * (0.30 + 0.23 * y));
        };
    }

    /**
     * Builds a flame from three bands: a lower body in the inner color, a tip band above it at
     * three quarters alpha, and an outer-colored overlay on the lower body.
     */
    private static void flame(VertexConsumer buffer, Matrix4f matrix, Vec3 center, double angle,
            double size, double travel, int inner, int outer, int alpha) {
        Vec3 side = radial(angle, size * 0.42);
        // The middle point sways once per travel cycle, its sideways radius ranging from 0.11 to
        // 0.45 of size.
        Vec3 middle = center.m_82549_(radial(angle + 1.4,
                size * (0.28 + 0.17 * Math.sin(travel * TURN)))).m_82520_(0.0, size * 0.85, 0.0);
        // The tip's vertical term grows from 1.48 to 1.96 of size as travel goes from 0 to 1.
        Vec3 tip = center.m_82549_(radial(angle - 0.4, size * 0.55))
                .m_82520_(0.0, size * (1.48 + 0.48 * travel), 0.0);
        band(buffer, matrix, center, middle, side, side.m_82490_(0.45), inner, alpha);
        band(buffer, matrix, middle, tip, side.m_82490_(0.45), Vec3.f_82478_, inner, alpha * 3 / 4);
        band(buffer, matrix, center, middle, side.m_82490_(0.43), Vec3.f_82478_, outer, alpha);
    }

    /**
     * Builds a four-segment zigzag bolt whose forward term reaches 1.6 sizes. Each segment is a
     * wide halo tube at half alpha with a thin core tube over it.
     */
    private static void lightning(VertexConsumer buffer, Matrix4f matrix, Vec3 center, double angle,
            double size, double travel, int halo, int core, int alpha) {
        Vec3 forward = radial(angle, size);
        Vec3 side = radial(angle + Math.PI / 2.0, size);
        Vec3 previous = center;
        for (int segment = 1; segment <= 4; segment++) {
            // floor(travel * 6) makes the zigzag jump to a new shape six times per travel cycle
            // instead of sliding smoothly.
            double zag = Math.sin((segment * 17.9 + Math.floor(travel * 6.0)) * 2.3);
            Vec3 next = center.m_82549_(forward.m_82490_(segment * 0.40))
                    .m_82549_(side.m_82490_(0.37 * zag))
                    .m_82520_(0.0, size * (0.25 * segment + 0.30 * zag), 0.0);
            JutsuEffectRenderer.tube(buffer, matrix, previous, next, size * 0.12, halo, alpha / 2);
            JutsuEffectRenderer.tube(buffer, matrix, previous, next, size * 0.037, core, alpha);
            // The single branch leaves the end of the second segment at two thirds alpha.
            if (segment == 2) {
                JutsuEffectRenderer.tube(buffer, matrix, next, next.m_82549_(side.m_82490_(0.72))
                        .m_82520_(0.0, size * 0.55, 0.0), size * 0.045, core, alpha * 2 / 3);
            }
            previous = next;
        }
    }

    /**
     * Builds a double pyramid from four base points a quarter turn apart around center, with upper
     * faces meeting at top and lower faces meeting at bottom.
     */
    private static void faceted(VertexConsumer buffer, Matrix4f matrix, Vec3 center, double angle,
            double size, double height, int face, int edge, int alpha) {
        Vec3 top = center.m_82549_(radial(angle, size * 0.40))
                .m_82520_(0.0, height, 0.0);
        Vec3 bottom = center.m_82520_(0.0, -height * 0.40, 0.0);
        for (int i = 0; i < 4; i++) {
            Vec3 firstBase = center.m_82549_(radial(angle + i * Math.PI / 2.0, size));
            Vec3 secondBase = center.m_82549_(radial(angle + (i + 1) * Math.PI / 2.0, size));
            // Passing top twice gives each face three distinct corners, and alpha steps down per
            // face. Alpha 200 gives upper faces 200, 175, 150 and 125 and lower faces 150, 125,
            // 100 and 75, and only the first upper face uses the edge color.
            JutsuEffectRenderer.quad(buffer, matrix, firstBase, secondBase, top, top,
                    i == 0 ? edge : face, alpha * (8 - i) / 8);
            JutsuEffectRenderer.quad(buffer, matrix, bottom, bottom, secondBase, firstBase,
                    face, alpha * (6 - i) / 8);
        }
    }

    /**
     * Builds two wing faces joined along a tail-to-head line. Paper has a long body and a fixed
     * lift; insects have a short body, wider wings and a lift that swings twice per travel cycle.
     */
    private static void folded(VertexConsumer buffer, Matrix4f matrix, Vec3 center, double angle,
            double size, double travel, boolean insect, int fill, int edge, int alpha) {
        Vec3 body = radial(angle, size * (insect ? 0.55 : 1.10));
        Vec3 wing = radial(angle + Math.PI / 2.0, size * (insect ? 0.96 : 0.61));
        double flutter = size * (insect ? 0.64 * Math.sin(travel * TURN * 2.0) : 0.44);
        Vec3 head = center.m_82549_(body).m_82520_(0.0, size * 0.35, 0.0);
        Vec3 tail = center.m_82546_(body.m_82490_(0.75));
        JutsuEffectRenderer.quad(buffer, matrix, tail, center.m_82549_(wing).m_82520_(0.0, flutter, 0.0),
                head, head, edge, alpha);
        JutsuEffectRenderer.quad(buffer, matrix, tail, head, head,
                center.m_82546_(wing).m_82520_(0.0, flutter, 0.0), fill, alpha);
        // Only paper gets the spine tube along its fold.
        if (!insect) {
            JutsuEffectRenderer.tube(buffer, matrix, tail, head, size * 0.037, edge, alpha);
        }
    }

    /**
     * Builds a stem, a bloom stroke and two two-toned leaves, scaled by a length that grows from
     * 0.95 to 1.60 sizes with travel.
     */
    private static void sprig(VertexConsumer buffer, Matrix4f matrix, Vec3 center, double angle,
            double size, double travel, int leaf, int bud, int alpha) {
        double length = size * (0.95 + 0.65 * travel);
        Vec3 stem = center.m_82549_(radial(angle + 0.55, length * 0.52)).m_82520_(0.0, length * 0.80, 0.0);
        Vec3 bloom = stem.m_82549_(radial(angle, length * 0.58)).m_82520_(0.0, length * 0.40, 0.0);
        // The stem uses a fixed color constant rather than either profile color.
        JutsuEffectRenderer.tube(buffer, matrix, center, stem, size * 0.13, 0x665135, alpha);
        JutsuEffectRenderer.tube(buffer, matrix, stem, bloom, size * 0.075, leaf, alpha);
        // side is -1 and then +1, mirroring the leaves across the lane angle; their tips get
        // vertical terms of 0.24 and 0.48 of length.
        for (int side = -1; side <= 1; side += 2) {
            double leafAngle = angle + side * 1.18;
            Vec3 tip = stem.m_82549_(radial(leafAngle, length * 0.91))
                    .m_82520_(0.0, length * (0.36 + side * 0.12), 0.0);
            Vec3 mid = stem.m_165921_(tip, 0.53).m_82520_(0.0, length * 0.13, 0.0);
            Vec3 cross = radial(leafAngle + Math.PI / 2.0, length * 0.22);
            JutsuEffectRenderer.quad(buffer, matrix, stem, mid.m_82549_(cross), tip, mid, leaf, alpha);
            JutsuEffectRenderer.quad(buffer, matrix, stem, mid, tip, mid.m_82546_(cross),
                    bud, alpha * 3 / 4);
        }
    }

    /**
     * Draws a seal mark from four tubes: two in the seal color and two thinner ones in ink. It
     * takes no travel input, so glyphs change only through their placement.
     */
    private static void glyph(VertexConsumer buffer, Matrix4f matrix, Vec3 center, double angle,
            double size, int seal, int ink, int alpha) {
        // The negative radius points this vector opposite the lane angle.
        Vec3 first = radial(angle, -size);
        Vec3 second = radial(angle + Math.PI / 2.0, size);
        Vec3 corner = center.m_82549_(first);
        Vec3 line = corner.m_82549_(second.m_82490_(0.70));
        JutsuEffectRenderer.tube(buffer, matrix, center, corner, size * 0.10, seal, alpha);
        JutsuEffectRenderer.tube(buffer, matrix, corner, line, size * 0.085, seal, alpha);
        JutsuEffectRenderer.tube(buffer, matrix, line, line.m_82546_(first.m_82490_(0.42)),
                size * 0.07, ink, alpha);
        JutsuEffectRenderer.tube(buffer, matrix, center.m_82549_(second.m_82490_(0.25)),
                center.m_82549_(second.m_82490_(0.64)), size * 0.055, ink, alpha * 3 / 4);
    }

    /**
     * Builds a seven-segment spiral ribbon: tight ribbons turn 3.1 radians over 1.7 sizes, and
     * loose ones turn 1.1 radians over 2.7 sizes.
     */
    private static void ribbon(VertexConsumer buffer, Matrix4f matrix, Vec3 center, double angle,
            double size, double travel, boolean tight, int body, int highlight, int alpha) {
        Vec3 previous = center;
        Vec3 previousSide = Vec3.f_82478_;
        for (int point = 1; point <= 7; point++) {
            double t = point / 7.0;
            double curve = tight ? 3.1 : 1.1;
            Vec3 next = center.m_82549_(radial(angle + curve * t,
                            size * t * (tight ? 1.7 : 2.7)))
                    .m_82520_(0.0, size * (t + 0.36 * Math.sin(t * Math.PI + travel)), 0.0);
            // The width vector is vertical and follows sin(t·π), which is zero at the last point,
            // so the ribbon tapers shut there.
            Vec3 side = new Vec3(0.0, size * 0.25 * Math.sin(t * Math.PI), 0.0);
            band(buffer, matrix, previous, next, previousSide, side, body, alpha * 3 / 4);
            // A thin highlight tube runs along one edge of each band at full alpha.
            JutsuEffectRenderer.tube(buffer, matrix, previous.m_82549_(previousSide),
                    next.m_82549_(side), size * 0.032, highlight, alpha);
            previous = next;
            previousSide = side;
        }
    }

    /**
     * Builds a brush stroke from two bands whose width vector peaks at 0.36 size 0.35 of the way
     * along, with a thin mark tube over the upper part.
     */
    private static void stroke(VertexConsumer buffer, Matrix4f matrix, Vec3 center, double angle,
            double size, double travel, int ink, int mark, int alpha) {
        Vec3 end = center.m_82549_(radial(angle + 0.25, size))
                .m_82520_(0.0, size * (0.80 + travel * 0.50), 0.0);
        Vec3 side = radial(angle + Math.PI / 2.0, size * 0.36);
        Vec3 middle = center.m_165921_(end, 0.35);
        band(buffer, matrix, center, middle, Vec3.f_82478_, side, ink, alpha);
        band(buffer, matrix, middle, end, side, Vec3.f_82478_, ink, alpha * 3 / 4);
        JutsuEffectRenderer.tube(buffer, matrix, middle, end, size * 0.048, mark, alpha);
    }

    /**
     * Gives a horizontal vector in the x-z plane: angle 0 with radius 2 gives (2, 0, 0), and a
     * negative radius flips the direction.
     */
    private static Vec3 radial(double angle, double radius) {
        return new Vec3(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
    }

    /**
     * Builds one quad whose corners come from the two path points and their side vectors, so the
     * side vectors set the width at each end. Consecutive bands that share an end point and side
     * vector therefore share an edge.
     */
    private static void band(VertexConsumer buffer, Matrix4f matrix, Vec3 first, Vec3 second,
            Vec3 firstSide, Vec3 secondSide, int color, int alpha) {
        JutsuEffectRenderer.quad(buffer, matrix, first.m_82546_(firstSide), second.m_82546_(secondSide),
                second.m_82549_(secondSide), first.m_82549_(firstSide), color, alpha);
    }

}
