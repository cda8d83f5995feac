/*
 * Draws the hand, body and floor effects that go with a technique cast, choosing a shape from the
 * normalized ability id. supports decides whether this renderer handles an ability at all, and
 * additional narrows that for callers that already draw a projectile body. mesh picks one branch
 * per ability group and emits quads into the given VertexConsumer under the current PoseStack
 * matrix. age drives fade-in, fade-out and growth, while time drives continuous animation; alpha
 * is derived once per call and passed down to the shape helpers, which share spherical for
 * coordinates and mix for packed RGB blending.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.AbilityVisualProfile;

import java.util.Set;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class TechniqueCastRenderer {
    /**
     * Abilities drawn as a swirling chakraSphere at the hand; they count as sustained, so they
     * skip the age fade, and additional excludes them.
     */
    private static final Set<String> RASENGAN = Set.of("rasengan", "odama_rasengan",
            "rasengan_barrage", "planetary_rasengan", "wind_release_rasengan",
            "lightning_release_rasengan", "water_release_rasengan",
            "earth_release_rasengan", "fire_release_rasengan", "magnet_rasengan");
    /**
     * Abilities drawn by ChidoriLightning at the hand; kamui_lightning_cutter takes the
     * kamuiCharge path and onyx_chidori sets the last flag of charge.
     */
    private static final Set<String> CHIDORI = Set.of("chidori", "onyx_chidori",
            "kamui_lightning_cutter", "chidori_sharp_spear", "chidori_katana");
    /**
     * Healing abilities drawn as two softPalm glows, one per hand, without the age fade.
     */
    private static final Set<String> MEDICAL = Set.of("mystical_palm", "rejuvenation",
            "hundred_healings", "delicate_illness_extraction", "chakra_scalpel");
    /**
     * Body-wide shrouds drawn by cloak in the profile's color; charge_chakra shares this branch
     * with a fixed color.
     */
    private static final Set<String> CLOAK = Set.of(
            "shukaku_chakra_mode", "matatabi_chakra_mode", "isobu_chakra_mode",
            "son_goku_chakra_mode", "kokuo_chakra_mode", "saiken_chakra_mode",
            "chomei_chakra_mode", "gyuki_chakra_mode", "kurama_chakra_mode",
            "jean_chakra_mode", "wither_chakra_mode", "elder_guardian_chakra_mode", "warden_chakra_mode");
    /**
     * Abilities that get the floor circle from summoning, drawn only when local is false.
     */
    private static final Set<String> SUMMON = Set.of("summoning_snake",
            "summoning_giant_snake", "summoning_aoda", "summoning_toad",
            "summoning_giant_toad", "summoning_slug", "summoning_giant_slug",
            "summoning_rashomon", "reverse_summoning_toad", "reverse_summoning_snake",
            "reverse_summoning_slug", "animal_path_panda", "animal_path_ox",
            "animal_path_bird", "animal_path_chameleon", "animal_path_dog");
    /**
     * Abilities drawn as the kamui spiral at head height.
     */
    private static final Set<String> WARP = Set.of("kamui_self_teleportation",
            "kamui_portal", "kamui_snipe");
    /**
     * Abilities that additional rejects even when supports accepts them.
     */
    private static final Set<String> MATERIAL_EFFECTS = Set.of(
            "sage_inorganic_reanimation", "earth_flow_spears", "fault_line",
            "earth_flow_river", "mud_spore", "swamp_of_the_underworld",
            "bottomless_mud_hole", "needle_jizo", "toad_oil_bullet");

    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private TechniqueCastRenderer() {
    }

    /** Abilities drawn by the eye renderers or by their own native layer are excluded. */
    public static boolean supports(String power, String id) {
        // Ids may arrive namespaced or with a '#' prefix, so the eye and native-layer checks see
        // the bare name.
        String ability = normalize(id);
        if (DojutsuCastRenderer.ownedByEyesOrTarget(power, ability)
                || AbilityVisualProfile.nativeLayer(power, ability)) {
            return false;
        }
        // Coverage is checked with the raw id, inheritance with the bare name; body_flicker is
        // accepted even without a profile.
        return AbilityVisualProfile.covered(power, id)
                || AbilityVisualProfile.inherited(ability)
                || ability.equals("body_flicker");
    }

    /** Supplements detailed projectile renderers without duplicating their primary body. */
    public static boolean additional(String power, String id) {
        // An ability handled by the eye renderer is always additional, even when supports would
        // reject it.
        String ability = normalize(id);
        if (DojutsuCastRenderer.supports(power, ability)) {
            return true;
        }
        // Spheres, lightning, rasenshuriken variants and the other listed names already have a
        // detailed projectile body, so they are not supplemented here.
        return supports(power, ability) && !MATERIAL_EFFECTS.contains(ability)
                && !RASENGAN.contains(ability) && !CHIDORI.contains(ability)
                && !ability.endsWith("rasenshuriken")
                && !ability.equals("spiralling_absorption_sphere")
                && !ability.equals("spiralling_strife_spheres")
                && !ability.equals("ender_crystal_punch")
                && !ability.equals("kamui_intangibility");
    }

    public static void mesh(PoseStack pose, VertexConsumer out, String power, String id, float age,
                            float time, float width, float height, float opacity, boolean local) {
        // Callers outside the package get the right-handed layout; only the package-level overload
        // can request mirroring.
        mesh(pose, out, power, id, age, time, width, height, opacity, local, false);
    }

    /** Renders the cast effect of a supported ability around the caster. */
    static void mesh(PoseStack pose, VertexConsumer out, String power, String id, float age,
                     float time, float width, float height, float opacity, boolean local,
                     boolean leftHanded) {
        String ability = normalize(id);
        // Nothing is pushed onto the pose before this check, so the early returns leave the stack
        // balanced.
        if (!supports(power, ability) || opacity <= 0f) {
            return;
        }
        // When the eye renderer reports that it drew the ability, this method stops so the effect
        // is not drawn twice.
        if (DojutsuCastRenderer.mesh(pose, out, power, ability, age, time, width, height,
                opacity, local)) {
            return;
        }
        AbilityVisualProfile profile = AbilityVisualProfile.forAbility(power, id);
        // Sustained effects stay at full strength for as long as they are shown; the others run a
        // short timed flash.
        boolean sustained = profile.persistent()
                || ability.equals("charge_chakra") || CLOAK.contains(ability)
                || MEDICAL.contains(ability) || RASENGAN.contains(ability)
                || CHIDORI.contains(ability);
        // Fade ramps in over the first two ticks and out between ticks 15 and 22: age 1 gives 0.5
        // × 1 = 0.5, age 18 gives 1 × 4/7 ≈ 0.57, and age 22 or later gives 0.
        float fade = sustained ? 1f
                : Math.min(1f, Math.max(0f, age / 2f)) * Math.max(0f, Math.min(1f, (22f - age) / 7f));
        // Opacity is clamped to [0, 1] and scaled to a 220 ceiling, so opacity 1 with fade 0.5
        // gives round(110) = 110.
        int alpha = Math.round(220f * Math.max(0f, Math.min(1f, opacity)) * fade);
        // A zero alpha would draw invisible geometry, so the call ends here.
        if (alpha <= 0) {
            return;
        }
        // The matching m_85849_ after the branches undoes every translate and scale applied below,
        // so nothing leaks into the caller's pose.
        pose.m_85836_();
        if (RASENGAN.contains(ability)) {
            // Offsets to the side at about hand height; the 0.55 scale then shrinks the sphere,
            // which is built with a radius of about 0.44, to roughly 0.24.
            pose.m_85837_(-width * 0.65, height * 0.57, 0.08);
            pose.m_85841_(0.55f, 0.55f, 0.55f);
            chakraSphere(pose, out, 0x9CDBFF, 0x3B9DDF, alpha, time);
        } else if (CHIDORI.contains(ability)) {
            pose.m_85837_(-width * 0.65, height * 0.57, 0.08);
            if (ability.equals("kamui_lightning_cutter")) {
                ChidoriLightning.kamuiCharge(out, pose.m_85850_().m_252922_(), 0.2f, time);
            } else {
                ChidoriLightning.charge(out, pose.m_85850_().m_252922_(), 0.2f, time,
                        ability.equals("onyx_chidori"));
            }
        } else if (MEDICAL.contains(ability)) {
            // side takes -1 then 1, placing one glow at each hand and offsetting its animation
            // time by ±3 so the two do not pulse in step.
            for (int side = -1; side <= 1; side += 2) {
                pose.m_85836_();
                pose.m_85837_(side * width * 0.55, height * 0.51, 0.12);
                softPalm(pose, out, ability, alpha, time + side * 3);
                pose.m_85849_();
            }
        } else if (SUMMON.contains(ability)) {
            // The local flag suppresses body and floor effects here, as it does for body_flicker,
            // intangibility and the cloaks.
            if (!local) {
                summoning(pose, out, width, alpha, age, profile);
            }
        } else if (WARP.contains(ability)) {
            pose.m_85837_(0, height * 0.68, 0.025);
            // Spiral radius follows height but is capped at 0.72; a height of 1.8 gives 0.72, and
            // a height of 1 gives 0.4.
            kamui(pose, out, Math.min(0.72f, height * 0.4f), alpha, age);
        } else if (ability.equals("body_flicker")) {
            if (!local) {
                speedStreaks(pose, out, width, height, alpha, age);
            }
        } else if (ability.equals("kamui_intangibility")) {
            if (!local) {
                // The ghost outline uses a sixth of the alpha, so alpha 220 draws at 36.
                ghost(pose, out, width, height, alpha / 6);
            }
        } else if (CLOAK.contains(ability) || ability.equals("charge_chakra")) {
            // charge_chakra uses its own fixed color, while the cloaks take the color from their
            // profile.
            int color = ability.equals("charge_chakra") ? 0x70B8DD : profile.color();
            if (!local) {
                cloak(pose, out, width, height, color, alpha, time,
                        ability.equals("charge_chakra"));
            }
        } else {
            if (leftHanded) {
                switch (profile.style()) {
                    // Mirrored for the left hand.
                    case WEAPON, BEAM, PROJECTILE -> pose.m_85841_(-1f, 1f, 1f);
                    default -> {
                    }
                }
            }
            // Every other supported ability falls through to the shared motif renderer, which
            // receives the raw opacity, not the derived alpha.
            ChakraCastMotifs.render(pose, out, profile, age, time, width, height, opacity, local);
        }
        pose.m_85849_();
    }

    /**
     * Builds the sphere in three layers: a 24 × 16 latitude/longitude shell, 19 streaks just above
     * it, and 3 sparks slightly higher, so the outer layers are not hidden by the shell.
     */
    public static void chakraSphere(PoseStack pose, VertexConsumer out, int core, int swirl, int alpha, float time) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // rim sits near core and white near the pale target; chakraVertex blends between these two
        // for every vertex.
        int rim = mix(core, swirl, 0.27);
        int white = mix(swirl, 0xFFFAEA, 0.81);
        int longitude = 24;
        int latitude = 16;
        // Each cell emits four vertices in the order top-start, bottom-start, bottom-end, top-end,
        // giving 384 quads in total.
        for (int row = 0; row < latitude; row++) {
            for (int column = 0; column < longitude; column++) {
                double rowTop = -Math.PI / 2D + Math.PI * row / latitude;
                double rowBottom = -Math.PI / 2D + Math.PI * (row + 1) / latitude;
                double columnStart = Math.PI * 2D * column / longitude;
                double columnEnd = Math.PI * 2D * (column + 1) / longitude;
                chakraVertex(out, matrix, rowTop, columnStart, rim, white, alpha, time);
                chakraVertex(out, matrix, rowBottom, columnStart, rim, white, alpha, time);
                chakraVertex(out, matrix, rowBottom, columnEnd, rim, white, alpha, time);
                chakraVertex(out, matrix, rowTop, columnEnd, rim, white, alpha, time);
            }
        }
        // Golden-angle spacing of the flows; every fourth one runs against the others.
        for (int flow = 0; flow < 19; flow++) {
            // Flow speed rises slightly with the index, so neighbouring flows drift apart over
            // time.
            double phase = flow * 2.399963D + time * (0.19D + flow * 0.004D);
            double pitch = flow * 1.7D + time * 0.025D;
            // Flows 0, 4, 8, 12 and 16 sweep longitude backwards and use a darker color.
            boolean undertow = flow % 4 == 0;
            for (int point = 0; point < 18; point++) {
                double t = point / 18D;
                double u = (point + 1) / 18D;
                double longitudeA = phase + t * (undertow ? -1.65D : 1.65D);
                double longitudeB = phase + u * (undertow ? -1.65D : 1.65D);
                double latitudeA = Math.sin(pitch + t * 2.4D) * 0.91D;
                double latitudeB = Math.sin(pitch + u * 2.4D) * 0.91D;
                // Width is zero at both ends of a flow and widest in the middle, and flow % 3
                // gives three thickness tiers.
                double widthA = Math.pow(Math.sin(Math.PI * t), 0.7D) * (0.018D + (flow % 3) * 0.009D);
                double widthB = Math.pow(Math.sin(Math.PI * u), 0.7D) * (0.018D + (flow % 3) * 0.009D);
                // Forward flows brighten along their length, from near swirl at t = 0 to near
                // white at the end.
                int current = undertow ? mix(core, swirl, 0.25D) : mix(swirl, white, 0.15D + t * 0.8D);
                JutsuEffectRenderer.quad(out, matrix,
                        spherical(0.441D, latitudeA - widthA, longitudeA),
                        spherical(0.441D, latitudeA + widthA, longitudeA),
                        spherical(0.441D, latitudeB + widthB, longitudeB),
                        spherical(0.441D, latitudeB - widthB, longitudeB), current, (int) (alpha * 0.88D));
            }
        }
        for (int spark = 0; spark < 3; spark++) {
            double phase = time * 0.29D + spark * 2.1D;
            // Each spark is a short tube between two close points on the same path, so it reads as
            // a moving dot.
            Vec3 at = spherical(0.442D, Math.sin(phase * 0.7D) * 0.8D, phase);
            Vec3 next = spherical(0.442D, Math.sin(phase * 0.7D + 0.06D) * 0.8D, phase + 0.08D);
            JutsuEffectRenderer.tube(out, matrix, at, next, 0.008D, white, alpha * 2 / 3);
        }
    }

    private static void chakraVertex(VertexConsumer out, Matrix4f matrix, double latitude,
                                     double longitude, int rim, int white, int alpha, float time) {
        // The unit-sphere point doubles as the normal; its z component then weights the pale
        // blend.
        Vec3 normal = spherical(1D, latitude, longitude);
        double soft = Math.abs(normal.f_82481_);
        double eddy = Math.sin(latitude * 10D + longitude * 3D + time * 0.56D
                + Math.sin(longitude * 3D - time * 0.31D) * 1.8D);
        double secondary = Math.sin(longitude * 7D - latitude * 6D - time * 0.43D);
        double turbulence = eddy * 0.12D + secondary * 0.045D;
        // Raising this fixed-direction light term to the 11th power below keeps the highlight a
        // small bright spot.
        double highlight = Math.max(0D, -0.43D * normal.f_82479_ + 0.64D * normal.f_82480_ + 0.63D * soft);
        int color = mix(rim, white, 0.08D + soft * 0.4D + turbulence);
        // Only positive eddy peaks, sharpened by the 6th power, add extra white streaks on top of
        // the base blend.
        color = mix(color, white, Math.pow(Math.max(0D, eddy), 6D) * 0.31D + Math.pow(highlight, 11D) * 0.78D);
        // Radius is 0.435 with a ±0.002 ripple, which keeps the shell below the streaks drawn at
        // 0.441.
        Vec3 position = normal.m_82490_(0.435D + Math.sin(latitude * 5D + longitude * 3D - time * 0.11D) * 0.002D);
        // The alpha is capped at 255 because a caller may pass more than one byte.
        out.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, Math.min(255, alpha))
                .m_5752_();
    }

    /**
     * The glow is drawn as three crossed discs at 0°, 60° and 120°, plus a smaller drifting core;
     * then either a blade for chakra_scalpel or rising strands for the other healing abilities.
     */
    private static void softPalm(PoseStack pose, VertexConsumer out, String ability, int alpha, float time) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        boolean extraction = ability.equals("delicate_illness_extraction");
        boolean scalpel = ability.equals("chakra_scalpel");
        int core = extraction ? 0xE1FFE8 : scalpel ? 0xD1FFFB : 0xB9F6CE;
        int edge = extraction ? 0x52AB97 : scalpel ? 0x59D7BB : 0x57BD83;
        // pulse stays in [0, 1]; rejuvenation pulses faster, at 0.24 against 0.14.
        float pulse = 0.5F + 0.5F * (float) Math.cos(time * (ability.equals("rejuvenation") ? 0.24D : 0.14D));
        for (int plane = 0; plane < 3; plane++) {
            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252977_(plane * 60));
            softGlow(pose.m_85850_().m_252922_(), out, 0.18D + 0.031D * pulse,
                    alpha * (0.27D + 0.08D * pulse), time + plane * 1.7F, core, edge);
            pose.m_85849_();
        }
        pose.m_85836_();
        pose.m_85837_(Math.sin(time * 0.06D) * 0.04D, Math.cos(time * 0.075D) * 0.035D, 0.015D);
        softGlow(pose.m_85850_().m_252922_(), out, 0.105D, alpha * 0.47D, time, 0xEDFFF7, core);
        pose.m_85849_();
        // The scalpel returns right after its two blade quads, so it never draws strands.
        if (scalpel) {
            Vec3 hilt = new Vec3(0D, 0D, 0D);
            Vec3 ridge = new Vec3(0D, 0.014D, 0.15D);
            Vec3 tip = new Vec3(0.024D, 0.045D, 0.34D + 0.018D * pulse);
            Vec3 edgeLeft = new Vec3(-0.03D, -0.012D, 0.095D);
            Vec3 edgeRight = new Vec3(0.043D, 0.002D, 0.09D);
            JutsuEffectRenderer.quad(out, matrix, hilt, edgeLeft, tip, ridge, edge, alpha * 3 / 5);
            JutsuEffectRenderer.quad(out, matrix, hilt, ridge, tip, edgeRight, core, alpha * 3 / 4);
            return;
        }
        int currents = ability.equals("hundred_healings") ? 7 : 4;
        for (int strand = 0; strand < currents; strand++) {
            // The fractional part of the phase cycles each strand from 0 to 1; extraction runs
            // time backwards, so its strands move the other way.
            double phase = strand * 0.618034D + time * (extraction ? -0.029D : 0.029D);
            double t = phase - Math.floor(phase);
            double angle = strand * 2.39996D + t * 1.7D;
            double radius = 0.03D + 0.11D * t;
            Vec3 from = new Vec3(Math.cos(angle) * radius, 0.025D + 0.16D * t, Math.sin(angle) * radius);
            Vec3 to = from.m_82520_(-Math.sin(angle) * 0.017D, 0.024D, Math.cos(angle) * 0.017D);
            // sin(πt) fades each strand in and out, so wrapping from t = 1 back to 0 does not pop.
            JutsuEffectRenderer.tube(out, matrix, from, to, 0.0045D, core,
                    (int) (alpha * Math.sin(Math.PI * t) * 0.7D));
        }
    }

    /**
     * Emits a flat disc in the matrix's XY plane as 5 rings of 20 quads, with r running from the
     * center, 0, to the rim, 1.
     */
    private static void softGlow(Matrix4f matrix, VertexConsumer out, double radius, double alpha,
                                 float time, int core, int edge) {
        int rings = 5;
        int sides = 20;
        for (int ring = 0; ring < rings; ring++) {
            for (int side = 0; side < sides; side++) {
                double t = ring / (double) rings;
                double u = (ring + 1) / (double) rings;
                double angleA = Math.PI * 2D * side / sides;
                double angleB = Math.PI * 2D * (side + 1) / sides;
                glowVertex(out, matrix, radius, t, angleA, alpha, time, core, edge);
                glowVertex(out, matrix, radius, u, angleA, alpha, time, core, edge);
                glowVertex(out, matrix, radius, u, angleB, alpha, time, core, edge);
                glowVertex(out, matrix, radius, t, angleB, alpha, time, core, edge);
            }
        }
    }

    private static void glowVertex(VertexConsumer out, Matrix4f matrix, double radius, double r,
                                   double angle, double alpha, float time, int core, int edge) {
        // (1 - r²)³ gives full alpha at the center and zero at the rim: r = 0.5 gives 0.42.
        double feather = Math.pow(Math.max(0D, 1D - r * r), 3D);
        double ripple = 1D + Math.sin(angle * 3D + time * 0.08D) * 0.045D * r;
        int color = mix(core, edge, r * 0.75D);
        out.m_252986_(matrix, (float) (Math.cos(angle) * r * radius * ripple),
                        (float) (Math.sin(angle) * r * radius * ripple * 0.9D), 0F)
                .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, (int) (alpha * feather))
                .m_5752_();
    }

    /**
     * Wraps the body in two shells of 15 rows by 32 sides, the outer one 15% wider and at 0.34 of
     * the opacity, then adds 7 flame tips near the top.
     */
    private static void cloak(PoseStack pose, VertexConsumer out, float width, float height, int color,
                              int alpha, float time, boolean charging) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        int sides = 32;
        int rows = 15;
        for (int shell = 0; shell < 2; shell++) {
            double expansion = shell == 0 ? 1D : 1.15D;
            for (int row = 0; row < rows; row++) {
                for (int side = 0; side < sides; side++) {
                    double t = row / (double) rows;
                    double u = (row + 1) / (double) rows;
                    double angleA = Math.PI * 2D * side / sides;
                    double angleB = Math.PI * 2D * (side + 1) / sides;
                    cloakVertex(out, matrix, width, height, t, angleA, expansion, color, alpha, time,
                            charging, shell);
                    cloakVertex(out, matrix, width, height, u, angleA, expansion, color, alpha, time,
                            charging, shell);
                    cloakVertex(out, matrix, width, height, u, angleB, expansion, color, alpha, time,
                            charging, shell);
                    cloakVertex(out, matrix, width, height, t, angleB, expansion, color, alpha, time,
                            charging, shell);
                }
            }
        }
        // Drifting tips break up the upper contour.
        for (int tip = 0; tip < 7; tip++) {
            double angle = tip * Math.PI * 2D / 7D + time * 0.018D;
            double rise = 0.07D + 0.07D * (0.5D + 0.5D * Math.sin(time * 0.13D + tip * 1.8D));
            Vec3 center = new Vec3(Math.cos(angle) * width * 0.42D, height * (0.66D + (tip % 3) * 0.11D),
                    Math.sin(angle) * width * 0.42D);
            Vec3 across = new Vec3(-Math.sin(angle), 0D, Math.cos(angle)).m_82490_(width * 0.06D);
            Vec3 end = center.m_82520_(Math.sin(time * 0.12D + tip) * width * 0.04D, rise, 0D);
            // Both far corners are the same point, so each tip renders as a triangle.
            JutsuEffectRenderer.quad(out, matrix, center.m_82549_(across), center.m_82546_(across),
                    end, end, mix(color, 0xDBF4FA, 0.35D), alpha / 10);
        }
    }

    private static void cloakVertex(VertexConsumer out, Matrix4f matrix, float width, float height,
                                    double t, double angle, double expansion, int color, int alpha,
                                    float time, boolean charging, int shell) {
        // Profile radius as a width fraction: 0.25 at the feet, rising to 0.51 at t = 0.4, flat to
        // 0.7, then narrowing to 0.315 at t = 1.
        double body = t < 0.4D ? 0.25D + t * 0.65D : t < 0.7D ? 0.51D : 0.51D - (t - 0.7D) * 0.65D;
        double current = 0.5D + 0.5D
                * Math.sin(angle * 4D - t * 11D + time * 0.19D + Math.sin(angle * 3D + t * 7D));
        double wave = 0.035D * Math.sin(angle * 3D + t * 8D - time * 0.15D)
                + 0.02D * Math.sin(angle * 5D - t * 5D + time * 0.11D);
        double radius = width * (body + wave) * expansion;
        // The upper rows flare upward like flames.
        double upper = Math.max(0D, (t - 0.62D) / 0.38D);
        double y = height * t + width * upper
                * (0.07D * Math.sin(angle * 3D - time * 0.12D) + 0.115D * current);
        // sin(πt) is zero at t = 0 and t = 1, so the bottom and top edges fade out fully.
        double feather = Math.pow(Math.sin(Math.PI * t), 0.55D);
        // Points along the x axis drop to 0.35 of the opacity, and those along the z axis keep it
        // all.
        double front = 0.35D + 0.65D * Math.abs(Math.sin(angle));
        double ridge = Math.pow(current, 3D);
        int opacity = (int) (alpha * (charging ? 0.30D : 0.38D)
                * (0.65D + 0.85D * ridge) * feather * front * (shell == 0 ? 1D : 0.34D));
        int pigment = mix(color, 0xEEFFFA, 0.07D + 0.46D * ridge + (1D - t) * 0.12D);
        out.m_252986_(matrix, (float) (Math.cos(angle) * radius), (float) y,
                (float) (Math.sin(angle) * radius))
                .m_6122_((pigment >> 16) & 255, (pigment >> 8) & 255, pigment & 255, opacity)
                .m_5752_();
    }

    /**
     * progress reaches 1 at age 8. At age 4 it is 0.5, so strokes 0 to 32 and symbols 0 to 6 are
     * drawn, since each loop stops once its fraction passes progress.
     */
    private static void summoning(PoseStack pose, VertexConsumer out, float width, int alpha,
                                  float age, AbilityVisualProfile profile) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        double radius = Math.max(0.65D, width * 1.3D);
        double progress = Math.min(1F, Math.max(0F, age / 8F));
        // variant rotates both the symbols and the glint pattern, so circles with different
        // variants look different.
        double signature = profile.variant() * Math.PI / 128D;
        // The circle is painted on the floor stroke by stroke as the cast progresses.
        for (int stroke = 0; stroke < 64 && !(stroke / 64D > progress); stroke++) {
            // π/32 per stroke makes 64 strokes a full circle.
            double angle = Math.PI * stroke / 32D;
            double nextAngle = Math.PI * (stroke + 1) / 32D;
            Vec3 first = new Vec3(Math.cos(angle) * radius, 0.02D, Math.sin(angle) * radius);
            Vec3 next = new Vec3(Math.cos(nextAngle) * radius, 0.02D, Math.sin(nextAngle) * radius);
            JutsuEffectRenderer.tube(out, matrix, first, next, 0.018D, 0x111314, alpha);
            // Only 11 of every 16 strokes get the inner accent line, which leaves gaps in it.
            if (stroke % 16 < 11) {
                int glint = (int) (alpha * (0.27D + 0.25D * Math.sin(angle * 2.0D - age * 0.23D + signature)));
                JutsuEffectRenderer.tube(out, matrix, first.m_82490_(0.946D).m_82520_(0D, 0.003D, 0D),
                        next.m_82490_(0.946D).m_82520_(0D, 0.003D, 0D), 0.008D, profile.accent(), glint);
            }
        }
        for (int symbol = 0; symbol < 12 && !(symbol / 12D > progress); symbol++) {
            double a = symbol * Math.PI / 6D + signature;
            Vec3 radial = new Vec3(Math.cos(a), 0D, Math.sin(a));
            Vec3 tangent = new Vec3(-Math.sin(a), 0D, Math.cos(a));
            Vec3 first = radial.m_82490_(radius * 0.69D).m_82520_(0D, 0.024D, 0D);
            Vec3 last = radial.m_82490_(radius * 0.91D).m_82520_(0D, 0.024D, 0D);
            JutsuEffectRenderer.tube(out, matrix, first, last, 0.012D, 0x141516, alpha);
            JutsuEffectRenderer.tube(out, matrix, first.m_82549_(tangent.m_82490_(-0.06D)),
                    first.m_82549_(tangent.m_82490_(0.08D)), 0.009D, 0x141516, alpha);
            // Even symbols get a middle cross bar, and every third symbol also gets a branch
            // toward the center.
            if (symbol % 2 == 0) {
                JutsuEffectRenderer.tube(out, matrix, first.m_165921_(last, 0.5D),
                        first.m_165921_(last, 0.5D).m_82549_(tangent.m_82490_(0.08D)),
                        0.009D, 0x141516, alpha);
            }
            if (symbol % 3 == 0) {
                Vec3 knot = radial.m_82490_(radius * 0.44D).m_82549_(tangent.m_82490_(0.07D)).m_82520_(0D, 0.025D, 0D);
                JutsuEffectRenderer.tube(out, matrix, first, knot, 0.014D, 0x141516, alpha);
                JutsuEffectRenderer.tube(out, matrix, knot, radial.m_82490_(radius * 0.32D).m_82520_(0D, 0.025D, 0D),
                        0.008D, 0x141516, alpha);
            }
        }
        for (int puff = 0; puff < 4; puff++) {
            double a = puff * Math.PI / 2D;
            // The puffs rise and grow with age and are drawn at a tenth of the alpha.
            Vec3 at = new Vec3(Math.cos(a) * radius * 0.45D, 0.15D + age * 0.018D, Math.sin(a) * radius * 0.45D);
            JutsuEffectRenderer.sphere(out, matrix, at, 0.16D + age * 0.006D, 0xD2D1C9, alpha / 10);
        }
    }

    private static void kamui(PoseStack pose, VertexConsumer out, float radius, int alpha, float age) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // opening is 0 at ages 0 and 22 and 1 at age 11, so the spiral opens and closes once; the
        // radius then stays between 0.25 and 1 times its input.
        double opening = Math.sin(Math.PI * Math.min(1F, Math.max(0F, age / 22F)));
        radius *= 0.25D + opening * 0.75D;
        for (int arm = 0; arm < 3; arm++) {
            for (int step = 0; step < 34; step++) {
                double t = step / 34D;
                double u = (step + 1) / 34D;
                // The three arms start 120° apart, each sweeps 4.9 radians inward, and the whole
                // spiral turns with age.
                double angleA = arm * Math.PI * 2D / 3D + t * 4.9D - age * 0.055D;
                double angleB = arm * Math.PI * 2D / 3D + u * 4.9D - age * 0.055D;
                // The radius falls linearly to zero along the arm, and the thickness to 35% of its
                // start.
                double r = radius * (1D - t);
                double nextR = radius * (1D - u);
                double thickness = radius * 0.19D * (1D - t * 0.65D);
                double nextThickness = radius * 0.19D * (1D - u * 0.65D);
                // The small z step along the arm keeps overlapping arms apart in depth.
                Vec3 first = new Vec3(Math.cos(angleA) * r, Math.sin(angleA) * r, t * 0.03D);
                Vec3 next = new Vec3(Math.cos(angleB) * nextR, Math.sin(angleB) * nextR, u * 0.03D);
                Vec3 across = new Vec3(Math.cos(angleA), Math.sin(angleA), 0D).m_82490_(thickness);
                Vec3 nextAcross = new Vec3(Math.cos(angleB), Math.sin(angleB), 0D).m_82490_(nextThickness);
                JutsuEffectRenderer.quad(out, matrix, first.m_82549_(across), first.m_82546_(across),
                        next.m_82546_(nextAcross), next.m_82549_(nextAcross),
                        step < 12 ? 0x302D39 : 0x101015, (int) (alpha * 0.82D));
                // The outer 18% of each arm's width is a lighter rim band, brightest mid-arm.
                JutsuEffectRenderer.quad(out, matrix, first.m_82549_(across), first.m_82549_(across.m_82490_(0.82D)),
                        next.m_82549_(nextAcross.m_82490_(0.82D)), next.m_82549_(nextAcross),
                        mix(0x9F78BD, 0x454052, t), (int) (alpha * (0.25D + 0.43D * Math.sin(t * Math.PI))));
            }
        }
        JutsuEffectRenderer.sphere(out, matrix, new Vec3(0D, 0D, 0.035D), radius * 0.12D, 0x09090D, alpha);
    }

    /**
     * Draws 8 streaks stacked from 0.18 to about 0.80 of the height, trailing in negative z and
     * lengthening with age.
     */
    private static void speedStreaks(PoseStack pose, VertexConsumer out, float width, float height, int alpha, float age) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (int stroke = 0; stroke < 8; stroke++) {
            double seed = stroke * 2.39996D;
            double x = Math.sin(seed) * width * 0.42D;
            double y = height * (0.18D + stroke * 0.089D);
            double length = 0.32D + 0.2D * Math.cos(seed + age * 0.08D) + age * 0.018D;
            Vec3 from = new Vec3(x, y, -0.04D - age * 0.012D);
            Vec3 middle = from.m_82520_(Math.cos(seed) * 0.024D, -0.012D, -length * 0.36D);
            Vec3 across = new Vec3(0D, 0.013D + (stroke % 3) * 0.004D, 0D);
            Vec3 tip = from.m_82520_(Math.cos(seed) * 0.052D, -0.035D, -length);
            JutsuEffectRenderer.quad(out, matrix, from, middle.m_82549_(across), tip, middle.m_82546_(across),
                    stroke % 3 == 0 ? 0xE9FFF7 : 0x87CCBA, alpha / 2);
        }
    }

    private static void ghost(PoseStack pose, VertexConsumer out, float width, float height, int alpha) {
        // Draws two faint vertical tubes, one at each side of the body.
        for (int side : new int[]{-1, 1}) {
            Vec3 from = new Vec3(side * width * 0.30D, height * 0.20D, 0D);
            Vec3 to = new Vec3(side * width * 0.35D, height * 0.80D, 0.015D);
            JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), from, to, 0.025D, 0xA2A5B0, alpha);
        }
    }

    /**
     * Latitude is measured from the equator with y up, so latitude -π/2 gives (0, -radius, 0).
     */
    private static Vec3 spherical(double radius, double latitude, double longitude) {
        return new Vec3(Math.cos(latitude) * Math.cos(longitude) * radius, Math.sin(latitude) * radius,
                Math.cos(latitude) * Math.sin(longitude) * radius);
    }

    /**
     * The text after the last '#' is kept, then the text after the first ':'. For example,
     * "a#mod:rasengan" becomes "rasengan", and null becomes "".
     */
    private static String normalize(String value) {
        if (value == null) return "";
        int hash = value.lastIndexOf('#');
        if (hash >= 0) value = value.substring(hash + 1);
        int namespace = value.indexOf(':');
        return namespace >= 0 ? value.substring(namespace + 1) : value;
    }

    /**
     * Blends two 0xRRGGBB colors channel by channel, with amount clamped to [0, 1]. For example,
     * mix(0x000000, 0xFFFFFF, 0.5) gives 0x7F7F7F, because each channel truncates 127.5. Bits
     * above the low 24 are dropped, so no alpha survives.
     */
    private static int mix(int first, int second, double amount) {
        double t = Math.max(0D, Math.min(1D, amount));
        int red = (int) (((first >> 16) & 255) * (1D - t) + ((second >> 16) & 255) * t);
        int green = (int) (((first >> 8) & 255) * (1D - t) + ((second >> 8) & 255) * t);
        int blue = (int) ((first & 255) * (1D - t) + (second & 255) * t);
        return (red << 16) | (green << 8) | blue;
    }
}
