/*
 * Builds the Byakugan jutsu visuals from tubes, quads and arcs, using JutsuEffectRenderer's
 * helpers to write into a VertexConsumer. render first checks supports, then derives a 0..1
 * progress from the effect's age and tick count and picks a facing direction. It then dispatches
 * by shape to palm, pulse, tenketsu or protecting, all drawing inside one pose frame that render
 * pushes and pops. Progress drives growth and fading, while the time argument drives continuous
 * spinning and shimmer. PALM_RIBBON is a fixed ribbon outline computed once and reused by every
 * protecting draw.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.JutsuVisuals;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Procedural geometry for the Byakugan jutsu effects.
 */
public final class ByakuganEffectRenderer {
    /**
     * Ribbons per mirrored set in protecting; each is turned 360 / PALMS_PER_HAND degrees past the
     * previous one, so 32 gives 11.25-degree spacing and a full circle after the last.
     */
    private static final int PALMS_PER_HAND = 32;

    private ByakuganEffectRenderer() {
    }

    /**
     * render calls this as its gate, so a shape added to render's switch is never reached unless
     * it is also listed here.
     */
    public static boolean supports(JutsuVisuals.Shape shape) {
        return switch (shape) {
            case BYAKUGAN_PALM_BURST, BYAKUGAN_BODY_PULSE, BYAKUGAN_TENKETSU_HIT,
                    BYAKUGAN_PROTECTING_PALMS -> true;
            default -> false;
        };
    }

    /** @return false when the effect's shape is not one handled here. */
    public static boolean render(PoseStack pose, VertexConsumer out, JutsuVisuals.Effect effect, float age,
                                 float time) {
        if (!supports(effect.shape())) {
            return false;
        }
        // The divisor is held at 1 or more so a zero tick count can't divide by zero, and the
        // result is clamped; e.g. age 3 of 10 ticks gives 0.3, and age 15 of 10 gives 1.
        float progress = Math.max(0F, Math.min(1F, age / Math.max(1, effect.ticks())));
        Vec3 delta = effect.to().m_82546_(effect.from());
        // When from and to coincide (squared length under 1e-8), the effect's own direction is
        // used, because the zero delta has no usable heading.
        Vec3 direction = delta.m_82556_() < 1.0E-8D ? effect.direction() : delta;
        // Popped in the finally block, so the caller's pose stack stays balanced even if drawing
        // throws.
        pose.m_85836_();
        try {
            switch (effect.shape()) {
                case BYAKUGAN_PALM_BURST -> {
                    // Effects lasting more than two ticks slide along the from-to delta in step
                    // with progress (halfway through, half the delta); shorter ones are drawn
                    // without this offset.
                    if (effect.ticks() > 2) {
                        pose.m_85837_(delta.f_82479_ * progress, delta.f_82480_ * progress,
                                delta.f_82481_ * progress);
                    }
                    orient(pose, direction);
                    pose.m_85841_(effect.size(), effect.size(), effect.size());
                    palm(pose.m_85850_().m_252922_(), out, time, progress);
                }
                case BYAKUGAN_BODY_PULSE -> pulse(pose, out, effect.size(), progress);
                case BYAKUGAN_TENKETSU_HIT -> {
                    orient(pose, direction);
                    pose.m_85841_(effect.size(), effect.size(), effect.size());
                    tenketsu(pose.m_85850_().m_252922_(), out, progress);
                }
                // Unlike the other shapes, this one ignores direction and progress and animates
                // from time alone.
                case BYAKUGAN_PROTECTING_PALMS -> protecting(pose, out, effect.size(), time);
                default -> {
                }
            }
        } finally {
            pose.m_85849_();
        }
        return true;
    }

    /**
     * Turns the pose about the vertical axis by atan2(x, z), then about the X axis by minus
     * atan2(y, horizontal length), so the local +Z axis follows direction. Example: (1, 0, 0)
     * gives a quarter turn and no tilt. A near-zero vector leaves the pose unchanged, since its
     * angles would be meaningless.
     */
    private static void orient(PoseStack pose, Vec3 direction) {
        if (direction.m_82556_() < 1.0E-8D) {
            return;
        }
        pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(direction.f_82479_, direction.f_82481_)));
        pose.m_252781_(Axis.f_252529_.m_252961_(
                (float) -Math.atan2(direction.f_82480_, direction.m_165924_())));
    }

    /** Four chakra-coated fingers, a thumb and a palm, wrapped in curling and straight streaks. */
    private static void palm(Matrix4f m, VertexConsumer out, float time, float progress) {
        // Starts at 210 and falls linearly to 115 at progress 1 (210 × 0.55 = 115.5, truncated);
        // the parts drawn at fade / 2 or fade / 3 fade in proportion.
        int fade = (int) (210 * (1.0D - 0.45D * progress));
        for (int finger = 0; finger < 4; finger++) {
            // Fingers are 0.073 apart and centred on x = 0, from -0.1095 to 0.1095; the two middle
            // ones reach 0.04 higher.
            double x = (finger - 1.5D) * 0.073D;
            double tip = 0.29D + (finger == 1 || finger == 2 ? 0.04D : 0D);
            JutsuEffectRenderer.tube(out, m, new Vec3(x, 0.035D, 0.07D),
                    new Vec3(x, tip, 0.09D), 0.022D, 0xEBFDFF, fade);
            // A thinner, fainter tube offset slightly in x runs along each finger.
            JutsuEffectRenderer.tube(out, m, new Vec3(x - 0.013D, 0.08D, 0.055D),
                    new Vec3(x - 0.013D, tip - 0.025D, 0.06D), 0.007D, 0x8ACBE9, fade / 2);
        }
        // Thumb and palm.
        JutsuEffectRenderer.tube(out, m, new Vec3(-0.09D, -0.10D, 0.07D),
                new Vec3(-0.20D, 0.045D, 0.07D), 0.035D, 0xD9F8FF, fade);
        JutsuEffectRenderer.quad(out, m, new Vec3(-0.115D, -0.14D, 0.055D),
                new Vec3(0.115D, -0.14D, 0.055D), new Vec3(0.14D, 0.075D, 0.07D),
                new Vec3(-0.14D, 0.075D, 0.07D), 0xBDDEEF, fade / 3);
        // Three rings, each wider and 0.24 further along z, with a phase that advances with time
        // so they spin. Segments start 0.34 rad apart but span only 0.30, leaving small gaps, and
        // 12 of them reach only about 4.04 rad, short of a full circle. z also rises 0.02 within
        // each segment.
        for (int curl = 0; curl < 3; curl++) {
            double radius = 0.27D + curl * 0.035D;
            double phase = time * 0.07D + curl * 1.8D;
            for (int segment = 0; segment < 12; segment++) {
                double angle = phase + segment * 0.34D;
                double next = angle + 0.30D;
                Vec3 from = new Vec3(Math.cos(angle) * radius, Math.sin(angle) * radius,
                        -0.24D + curl * 0.24D);
                Vec3 to = new Vec3(Math.cos(next) * radius, Math.sin(next) * radius,
                        -0.22D + curl * 0.24D);
                JutsuEffectRenderer.tube(out, m, from, to, 0.008D, 0xD5F5FF, fade / 3);
            }
        }
        // Six straight streaks at 60-degree steps run from z = -0.48 to 0.56, closing to 90% of
        // their radius at the front end.
        for (int streak = 0; streak < 6; streak++) {
            double angle = streak * Math.PI / 3.0D;
            double radius = 0.21D;
            JutsuEffectRenderer.tube(out, m, new Vec3(Math.cos(angle) * radius, Math.sin(angle) * radius,
                    -0.48D), new Vec3(Math.cos(angle) * radius * 0.9D,
                    Math.sin(angle) * radius * 0.9D, 0.56D), 0.005D, 0xE9FBFF, fade / 3);
        }
    }

    /** Expanding radial spokes around a white core, crossed by three faint meridians. */
    private static void tenketsu(Matrix4f m, VertexConsumer out, float progress) {
        // Alpha falls from 235 to 0 while the spoke radius grows from 0.10 to 0.52.
        int alpha = (int) (235F * (1F - progress));
        double radius = 0.10D + 0.42D * progress;
        for (int spoke = 0; spoke < 8; spoke++) {
            double angle = spoke * Math.PI / 4D;
            // Even spokes are full length, thicker and paler; odd spokes reach two thirds as far.
            double tip = radius * (spoke % 2 == 0 ? 1.0D : 0.66D);
            Vec3 from = new Vec3(Math.cos(angle) * 0.025D, Math.sin(angle) * 0.025D, 0D);
            Vec3 to = new Vec3(Math.cos(angle) * tip, Math.sin(angle) * tip, -0.035D);
            JutsuEffectRenderer.tube(out, m, from, to, spoke % 2 == 0 ? 0.009D : 0.005D,
                    spoke % 2 == 0 ? 0xF2FFFF : 0x9ED7EF, alpha);
        }
        JutsuEffectRenderer.quad(out, m, new Vec3(-0.035D, 0D, 0.01D), new Vec3(0D, 0.05D, 0.01D),
                new Vec3(0.035D, 0D, 0.01D), new Vec3(0D, -0.05D, 0.01D), 0xFFFFFF, alpha);
        // Three vertical lines at x = -0.06, 0 and 0.06, at one third of the spoke alpha.
        for (int meridian = 0; meridian < 3; meridian++) {
            double x = (meridian - 1) * 0.06D;
            JutsuEffectRenderer.tube(out, m, new Vec3(x, -0.16D, 0D), new Vec3(x, 0.16D, 0D),
                    0.003D, 0xA6D7EC, alpha / 3);
        }
    }

    /** An expanding shell of radial strokes and four tilted arc bands that fades out. */
    private static void pulse(PoseStack pose, VertexConsumer out, float size, float progress) {
        // The shell grows from 18% to 100% of size and never drops below 0.08; e.g. size 2 at
        // progress 0.5 gives 2 × 0.59 = 1.18.
        double radius = Math.max(0.08D, size * (0.18D + 0.82D * progress));
        int alpha = (int) (150F * (1F - progress));
        Matrix4f m = pose.m_85850_().m_252922_();
        for (int arc = 0; arc < 14; arc++) {
            // Each stroke is turned a fixed angle past the previous one, while sin(arc × 1.4)
            // varies its height; normalizing gives every stroke the same radial reach.
            double angle = arc * 2.3999632297D;
            Vec3 direction = new Vec3(Math.cos(angle) * 0.85D, Math.sin(arc * 1.4D) * 0.45D,
                    Math.sin(angle) * 0.85D).m_82541_();
            // The horizontal part is 0.85 against a vertical part of at most 0.45 before
            // normalizing, so direction is never vertical and the cross product with up never
            // collapses to zero.
            Vec3 side = direction.m_82537_(new Vec3(0D, 1D, 0D)).m_82541_().m_82490_(radius * 0.018D);
            Vec3 back = direction.m_82490_(radius * 0.72D);
            Vec3 front = direction.m_82490_(radius * 0.995D);
            // Tapered stroke: its full width sits at 72% of the radius and narrows to a fifth of
            // that at 99.5%.
            JutsuEffectRenderer.quad(out, m, back.m_82546_(side), front.m_82546_(side.m_82490_(0.2D)),
                    front.m_82549_(side.m_82490_(0.2D)), back.m_82549_(side), 0xC8F6FF, alpha);
        }
        for (int band = 0; band < 4; band++) {
            // Each band gets its own frame, so its yaw (0, 45, 90 or 135 degrees) and tilt (25,
            // 63, 101 or 139 degrees) don't pile onto the next band's.
            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252977_(band * 45));
            pose.m_252781_(Axis.f_252529_.m_252977_(25 + band * 38));
            JutsuEffectRenderer.arc(out, pose.m_85850_().m_252922_(), radius * 0.98D,
                    band, band + 4.5553093477052D, radius * 0.004D, 0xF4FFFF, alpha / 2);
            pose.m_85849_();
        }
    }

    /**
     * Two mirrored, rotating sets of thin ribbons spaced evenly around the vertical axis, with a
     * brightness wave running along each ribbon.
     */
    private static void protecting(PoseStack pose, VertexConsumer out, float size, float time) {
        // This scale lasts only until render pops its frame.
        pose.m_85841_(size, size, size);
        for (int hand = -1; hand <= 1; hand += 2) {
            pose.m_85836_();
            // A z scale of -1 mirrors the second set, which also gets a small fixed extra yaw.
            pose.m_85841_(1F, 1F, hand);
            pose.m_252781_(Axis.f_252436_.m_252961_(time * 0.043F + (hand < 0 ? 0.09817477F : 0F)));
            int pigment = hand > 0 ? 0xD9FAFF : 0x82CCE8;
            // The matrix is read again for each stroke because the rotation at the loop's end
            // changes it. The 32 steps add up to one full turn, and popping the frame afterwards
            // discards them.
            for (int stroke = 0; stroke < PALMS_PER_HAND; stroke++) {
                Matrix4f matrix = pose.m_85850_().m_252922_();
                for (int i = 1; i < PALM_RIBBON.length; i++) {
                    RibbonEdge lower = PALM_RIBBON[i - 1];
                    RibbonEdge upper = PALM_RIBBON[i];
                    double phase = stroke * Math.PI / 8D + i * 0.45D - time * 0.10D;
                    // Alpha ranges from 98 to 173. Negative cosines are clamped to the base value,
                    // and the phase mixes stroke, section and time, so bright bands travel along
                    // each ribbon.
                    int alpha = 98 + (int) (75D * Math.max(0D, Math.cos(phase)));
                    JutsuEffectRenderer.quadFace(out, matrix, lower.left(), upper.left(),
                            upper.right(), lower.right(), pigment, alpha);
                }
                pose.m_252781_(Axis.f_252436_.m_252977_(360F / PALMS_PER_HAND));
            }
            pose.m_85849_();
        }
    }

    /**
     * Nine sections run from t = 0 to 1, spanning ±0.48π in latitude on a unit sphere while
     * turning half a circle in longitude. The half-width is 0.004 at the ends and peaks at 0.012
     * at t = 0.5, where the section sits at y = 0 with its edges at angles ±0.012.
     */
    private static RibbonEdge[] palmRibbon() {
        RibbonEdge[] ribbon = new RibbonEdge[9];
        for (int i = 0; i < ribbon.length; i++) {
            double t = i / (double) (ribbon.length - 1);
            double latitude = (t - 0.5D) * Math.PI * 0.96D;
            double turn = (t - 0.5D) * Math.PI;
            double halfWidth = 0.004D + 0.008D * Math.sin(t * Math.PI);
            double radius = Math.cos(latitude);
            double y = Math.sin(latitude);
            ribbon[i] = new RibbonEdge(
                    new Vec3(radius * Math.cos(turn - halfWidth), y, radius * Math.sin(turn - halfWidth)),
                    new Vec3(radius * Math.cos(turn + halfWidth), y, radius * Math.sin(turn + halfWidth)));
        }
        return ribbon;
    }

    /** One cross-section of a thin ribbon: its two edge points. */
    private record RibbonEdge(Vec3 left, Vec3 right) {
    }

    /**
     * Built once when the class initializes; protecting only reads it.
     */
    private static final RibbonEdge[] PALM_RIBBON = palmRibbon();
}
