/*
 * Draws the cast visuals for dojutsu abilities as tube and quad geometry through
 * JutsuEffectRenderer. An ability id is reduced to its bare name after any '#' and ':' prefix, and
 * motif then sorts it into a Motif kind through an ordered chain of name tests, falling back to
 * the AbilityVisualProfile family. covered and ownedByEyesOrTarget decide whether this renderer
 * handles the ability at all. mesh applies the fade, positions the pose and dispatches to one
 * private drawing method per kind. The drawing methods keep no state and animate only from the age
 * or time they are passed.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.AbilityVisualProfile;
import com.galdetra.SasukePowerAccess;

import java.util.Set;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class DojutsuCastRenderer {
    private DojutsuCastRenderer() {}

    /**
     * Drawing kinds returned by motif; FOCUS is handed to ChakraCastMotifs, and MIND ids are
     * turned away by ownedByEyesOrTarget before any drawing.
     */
    public enum Motif { FOCUS, MIND, SPACE, PALMS, PRESSURE, ABSORB, MACHINE, SUMMON, FLAME, CRYSTAL, STORM, WATER, WEAPON, MEMORY, GUARDIAN, DARK }

    /**
     * Bare ids that motif maps to FOCUS before any other test; membership here also makes
     * ownedByEyesOrTarget true.
     */
    private static final Set<String> FOCUS = Set.of("byakugan", "tenseigan", "tenseigan_chakra_mode", "byakugan_allview",
            "storage_read", "jutsu_copying", "sharingan_reflexes", "one_tomoe_sharingan", "two_tomoe_sharingan",
            "three_tomoe_sharingan", "mangekyo_sharingan", "rinne_sharingan_awakening", "select_dimension");
    /**
     * izanagi and izanami are listed here, but motif tests them first and returns MEMORY, so only
     * the other entries yield MIND.
     */
    private static final Set<String> MIND = Set.of("genjutsu", "shackling_stakes", "mirror_heaven_earth",
            "izanagi", "izanami", "tsukuyomi", "engraved_tsukuyomi", "kotoamatsukami", "kotoamatsukami_area",
            "yachihoko_branding", "yachihoko_domination", "yachihoko_memory_erasure");

    public static boolean supports(String power, String ability) {
        // The third test catches ids that reach FOCUS only through the profile-family default,
        // which ownedByEyesOrTarget does not check.
        return covered(power, ability) && !ownedByEyesOrTarget(power, ability) && motif(power, ability) != Motif.FOCUS;
    }

    public static boolean covered(String power, String ability) {
        // green_rinnegan borrows coverage for portal abilities and for any id
        // SasukePowerAccess.outerPathAbility accepts, even when dojutsuPower rejects that power;
        // AbilityVisualProfile.covered must still agree.
        boolean inheritedGreenCast = "green_rinnegan".equals(power) && ("select_dimension".equals(ability)
                || "dimension_portal".equals(ability) || SasukePowerAccess.outerPathAbility(ability));
        return (inheritedGreenCast || AbilityVisualProfile.dojutsuPower(power))
                && AbilityVisualProfile.covered(power, ability);
    }

    public static boolean ownedByEyesOrTarget(String power, String ability) {
        if (!covered(power, ability)) return false;
        // lastIndexOf gives -1 when the separator is absent, so the +1 keeps the whole string;
        // "p#ns:kokuyo_armor" reduces to "kokuyo_armor".
        String id = ability.substring(ability.lastIndexOf('#') + 1);
        id = id.substring(id.lastIndexOf(':') + 1);
        // An ability named the same as its power counts as owned, as does any FOCUS-set id or any
        // id whose motif is MIND.
        return id.equals("kokuyo_armor") || id.equals(power) || FOCUS.contains(id) || motif(power, ability) == Motif.MIND;
    }

    public static Motif motif(String power, String ability) {
        String id = ability;
        int hash = id.lastIndexOf('#');
        if (hash >= 0) id = id.substring(hash + 1);
        // This strips at the first ':', while ownedByEyesOrTarget strips at the last one; the two
        // agree whenever the name holds at most one colon.
        int namespace = id.indexOf(':');
        if (namespace >= 0) id = id.substring(namespace + 1);
        // The profile is looked up with the bare id but is read only by the family fallback at the
        // end.
        AbilityVisualProfile profile = AbilityVisualProfile.forAbility(power, id);
        // Order decides the result when several tests match, so a new rule must go above any
        // broader test that would also match its id.
        if (FOCUS.contains(id)) return Motif.FOCUS;
        // Must stay ahead of the MIND set test, or these two ids would become MIND and be rejected
        // as owned.
        if (id.equals("izanagi") || id.equals("izanami")) return Motif.MEMORY;
        if (MIND.contains(id)) return Motif.MIND;
        if (id.contains("susanoo") || id.equals("yasaka_magatama")) return Motif.GUARDIAN;
        if (id.startsWith("kamui") || id.equals("amenotejikara") || id.equals("dimension_portal") || id.equals("blink_counter")) return Motif.SPACE;
        if (id.equals("echo") || id.equals("recurrence")) return Motif.MEMORY;
        // Tested ahead of the generic wheel and weapon checks so the golden wheel draws as WEAPON
        // and the silver wheel as PRESSURE.
        if (id.equals("golden_wheel_reincarnation_explosion")) return Motif.WEAPON;
        if (id.equals("silver_wheel_reincarnation_explosion") || id.equals("tenseigan_attraction") || id.equals("tenseigan_repulsion")) return Motif.PRESSURE;
        if (id.startsWith("kokuyo")) return Motif.CRYSTAL;
        if (id.startsWith("raimei") || id.startsWith("raiden") || id.equals("raijin_no_sabaki")) return Motif.STORM;
        if (id.startsWith("meisui") || id.equals("meikai_no_uzu")) return Motif.WATER;
        // Matches any id containing "absorp", such as absorption variants.
        if (id.contains("absorp") || id.equals("human_path") || id.equals("yachihoko_transfer") || id.startsWith("full_counter")) return Motif.ABSORB;
        // Checked before FLAME, so flaming_arrow_arm draws as MACHINE.
        if (id.startsWith("asura") || id.equals("flaming_arrow_arm") || id.equals("indras_arrow")) return Motif.MACHINE;
        if (id.startsWith("animal_path") || id.equals("gedo_mazo") || id.equals("king_of_hell")
                || id.equals("ten_tails_revival") || id.equals("phantom_dragons_nine_consuming_seals")
                || id.equals("geo_dragon")) return Motif.SUMMON;
        if (id.contains("amaterasu") || id.contains("kagutsuchi") || id.equals("blaze_release") || id.equals("flamethrower")
                || id.contains("flame") || id.contains("ketsudan")) return Motif.FLAME;
        if (id.contains("weapon") || id.startsWith("kagekaji") || id.startsWith("kokujin") || id.equals("bukishokan")
                || id.equals("chakra_detonation") || id.equals("black_receivers") || id.equals("outer_path_chains")) return Motif.WEAPON;
        if (id.startsWith("ohirume") || id.startsWith("almighty") || id.contains("gravity") || id.equals("chibaku_tensei")
                || id.equals("korin") || id.equals("tenchi_gyakuten")) return Motif.PRESSURE;
        if (id.equals("expansive_truth_seeking_ball")) return Motif.DARK;
        // The power test comes after every id test, so a byakugan power with a gravity id still
        // draws PRESSURE rather than PALMS.
        if (power.contains("byakugan") || id.equals("eighty_gods_vacuum_attack") || id.equals("all_killing_ash_bones")
                || id.equals("rabbit_hair_needle")) return Motif.PALMS;
        // Ids that match no name rule take their kind from the profile family; any unmapped family
        // becomes FOCUS.
        return switch (profile.family()) {
            case WATER -> Motif.WATER;
            case SUMMON -> Motif.SUMMON;
            case LIGHTNING -> Motif.STORM;
            case EARTH, CRYSTAL -> Motif.CRYSTAL;
            case GRAVITY -> Motif.PRESSURE;
            case STEEL -> Motif.WEAPON;
            default -> Motif.FOCUS;
        };
    }

    public static boolean mesh(PoseStack pose, VertexConsumer out, String power, String id, float age, float time,
            float width, float height, float opacity, boolean local) {
        // Returns false only when this renderer does not own the ability; every later path returns
        // true, even when nothing is drawn.
        if (!covered(power, id) || ownedByEyesOrTarget(power, id)) return false;
        // Fade in over the first two ticks and out between ticks 14 and 22.
        float fade = Math.min(1.0f, Math.max(0.0f, age / 2.0f))
                * Math.min(1.0f, Math.max(0.0f, (22.0f - age) / 8.0f));
        // Peak alpha is 210; at age 18 with opacity 1, fade is 1 × 0.5 and alpha rounds to 105.
        int alpha = Math.round(210.0f * Math.max(0.0f, Math.min(1.0f, opacity)) * fade);
        // From age 22 on, alpha is 0, so the cast counts as handled while emitting no geometry.
        if (alpha <= 0) return true;
        AbilityVisualProfile profile = AbilityVisualProfile.forAbility(power, id);
        int color = profile.color();
        int accent = profile.accent();
        Motif kind = motif(power, id);
        // FOCUS can reach here only through the family fallback; the delegate receives the faded
        // opacity rather than the integer alpha.
        if (kind == Motif.FOCUS) {
            ChakraCastMotifs.render(pose, out, profile, age, time, width, height, opacity * fade, local);
            return true;
        }
        // A mixed_mangekyo guardian replaces the profile color with a fixed grey-blue.
        if (power.contains("mixed_mangekyo") && kind == Motif.GUARDIAN) color = 0xB5BDD3;
        // The matching m_85849_ sits in the finally block, so it runs on the early GUARDIAN and
        // SUMMON returns as well.
        pose.m_85836_();
        try {
            if (kind == Motif.GUARDIAN) {
                // GUARDIAN and SUMMON take the matrix before the lift and scaling below, so they
                // draw around the caster's base rather than at hand height.
                guardian(out, pose.m_85850_().m_252922_(), width, height, color, alpha, age);
                return true;
            }
            if (kind == Motif.SUMMON) {
                // Summon seals are skipped when local is true, but the call still reports the cast
                // as handled.
                if (!local) summon(out, pose.m_85850_().m_252922_(), width, color, accent, alpha, age, power, id);
                return true;
            }
            // Lift the motif to the hands and push it forward, peaking around tick 9.
            double gathered = Math.min(1.0f, age / 6.0f);
            // A Gaussian bump: 1 at age 9, about 0.37 at ages 5.3 and 12.7, and about 0.003 at age
            // 0.
            double thrust = Math.exp(-Math.pow((age - 9.0f) / 3.7, 2.0));
            pose.m_85837_(0.0, height * (local ? 0.46 : 0.60) + 0.035 * gathered, 0.21 + 0.12 * thrust);
            // The uniform factor grows from about 0.82 at age 0 to 1.12 at age 9, then settles
            // toward 1.0 as thrust decays.
            float scale = (float)(0.82 + 0.18 * gathered + 0.12 * thrust);
            pose.m_85841_(scale, scale, scale);
            // Taken after the pose changes, so every kind in the switch draws with the lift and
            // scaling applied.
            Matrix4f m = pose.m_85850_().m_252922_();
            switch (kind) {
                // SPACE ignores the profile color and uses a fixed grey.
                case SPACE -> space(out, m, width, 0xAAB4C7, alpha, age);
                case PALMS -> palms(out, m, width, 0xE3F4FF, alpha, age, id);
                case PRESSURE -> pressure(out, m, width, color, alpha, age, id);
                case ABSORB -> absorb(out, m, width, id.startsWith("full_counter") ? 0xAC65EF : 0xBFCAEB, alpha, age);
                case MACHINE -> machine(out, m, width, alpha, age);
                // The flamethrower gets orange; every other flame id gets a near-black tone, which
                // flame() also checks to pick its core color.
                case FLAME -> flame(out, m, width, id.equals("flamethrower") ? 0xF8953F : 0x1A111E, alpha, age);
                case CRYSTAL -> crystal(out, m, width, color, accent, alpha, age);
                case STORM -> storm(out, m, width, color, accent, alpha, time);
                case WATER -> water(out, m, width, color, accent, alpha, age);
                case WEAPON -> weapon(out, m, width, color, accent, alpha, age);
                case MEMORY -> memory(out, m, width, color, alpha, age, id.equals("recurrence"));
                case DARK -> dark(out, m, width, alpha, age);
                // MIND ids were rejected at the top and FOCUS, GUARDIAN and SUMMON returned
                // earlier, so this branch draws nothing.
                default -> {}
            }
        } finally {
            pose.m_85849_();
        }
        return true;
    }

    private static void palms(VertexConsumer out, Matrix4f m, float width, int color, int alpha, float age, String id) {
        // These three ids draw only the hand at positive x; all others draw a pair mirrored at
        // ±0.54 × width.
        boolean single = id.equals("air_palm") || id.equals("mountain_crusher") || id.equals("water_needle");
        for (int hand : new int[]{-1, 1}) {
            if (single && hand != 1) continue;
            double x = hand * width * 0.54;
            for (int finger = 0; finger < 5; finger++) {
                // Finger offsets run from -0.072 to 0.072 around the hand center; odd fingers
                // reach 0.025 further forward.
                double offset = (finger - 2) * 0.036;
                JutsuEffectRenderer.tube(out, m, new Vec3(x + offset, -0.045, 0.0), new Vec3(x + offset * 0.75, 0.045, 0.15 + finger % 2 * 0.025), 0.008, color, alpha);
            }
            for (int ray = 0; ray < 4; ray++) {
                // Four rays 90° apart turn 0.08 rad per tick and converge from radius 0.14 to
                // 0.055 at half alpha.
                double a = ray * Math.PI / 2.0 + age * 0.08;
                Vec3 from = new Vec3(x + Math.cos(a) * 0.14, Math.sin(a) * 0.14, 0.10);
                JutsuEffectRenderer.tube(out, m, from, new Vec3(x + Math.cos(a) * 0.055, Math.sin(a) * 0.055, 0.25), 0.005, color, alpha / 2);
            }
        }
    }

    private static void space(VertexConsumer out, Matrix4f m, float width, int color, int alpha, float age) {
        for (int blade = 0; blade < 5; blade++) {
            // Five blades 72° apart turn backward at 0.10 rad per tick.
            double a = blade * Math.PI * 2.0 / 5.0 - age * 0.10;
            Vec3 last = new Vec3(-width * 0.50 + Math.cos(a) * 0.33, Math.sin(a) * 0.33, 0.05);
            for (int piece = 1; piece <= 7; piece++) {
                double t = piece / 7.0;
                // Across seven pieces each blade sweeps 1.55 rad while its radius shrinks from
                // 0.33 toward 0.015 and depth falls from 0.05 to -0.11.
                double b = a + t * 1.55;
                double r = 0.33 * (1.0 - t) + 0.015;
                Vec3 next = new Vec3(-width * 0.50 + Math.cos(b) * r, Math.sin(b) * r, 0.05 - t * 0.16);
                Vec3 rim = new Vec3(Math.cos(b), Math.sin(b), 0.0).m_82490_(0.024 * (1.0 - t));
                // Alpha fades along the blade through integer division, from 7/8 on the first
                // piece to 1/8 on the last.
                JutsuEffectRenderer.quad(out, m, last, last.m_82549_(rim), next.m_82549_(rim.m_82490_(0.78)), next, 0x2A213D, alpha * (8 - piece) / 8);
                JutsuEffectRenderer.tube(out, m, last, next, 0.006 * (1.0 - t) + 0.002, color, alpha * (8 - piece) / 8);
                last = next;
            }
        }
    }

    private static void pressure(VertexConsumer out, Matrix4f m, float width, int color, int alpha, float age, String id) {
        // almighty_pull flips both the radial travel and the forward push, so its strokes move
        // inward and back toward the caster.
        double direction = id.equals("almighty_pull") ? -1.0 : 1.0;
        for (int side : new int[]{-1, 1}) {
            for (int stroke = 0; stroke < 6; stroke++) {
                double a = stroke * Math.PI / 3.0;
                // Each stroke wraps about every 14.3 ticks (1 / 0.07), with strokes staggered by
                // 0.13 of a cycle.
                double phase = (age * 0.07 + stroke * 0.13) % 1.0;
                double r = 0.09 + 0.25 * (direction > 0.0 ? phase : 1.0 - phase);
                Vec3 from = new Vec3(side * width * 0.55 + Math.cos(a) * r, Math.sin(a) * r, 0.04);
                JutsuEffectRenderer.tube(out, m, from, from.m_82520_(-Math.cos(a) * 0.07, -Math.sin(a) * 0.07, 0.13 * direction), 0.006, color, alpha / 2);
            }
        }
    }

    private static void absorb(VertexConsumer out, Matrix4f m, float width, int color, int alpha, float age) {
        for (int strand = 0; strand < 6; strand++) {
            // Six strands 60° apart spiral against the turn direction at 0.12 rad per tick.
            double a = strand * Math.PI / 3.0 - age * 0.12;
            Vec3 last = new Vec3(-width * 0.52 + Math.cos(a) * 0.31, Math.sin(a) * 0.31, 0.25);
            for (int segment = 1; segment <= 5; segment++) {
                double t = segment / 5.0;
                // Each strand narrows from radius 0.31 to 0, twists 0.9 rad and comes from depth
                // 0.25 toward 0.03, with alpha dropping from 5/6 to 1/6.
                double r = 0.31 * (1.0 - t);
                double b = a + t * 0.90;
                Vec3 next = new Vec3(-width * 0.52 + Math.cos(b) * r, Math.sin(b) * r, 0.25 - t * 0.22);
                JutsuEffectRenderer.tube(out, m, last, next, 0.005, color, alpha * (6 - segment) / 6);
                last = next;
            }
        }
    }

    private static void machine(VertexConsumer out, Matrix4f m, float width, int alpha, float age) {
        for (int fin = 0; fin < 6; fin++) {
            // Six fins turn slowly at 0.025 rad per tick and alternate light and dark grey by
            // parity.
            double a = fin * Math.PI / 3.0 + age * 0.025;
            Vec3 from = new Vec3(-width * 0.52 + Math.cos(a) * 0.10, Math.sin(a) * 0.10, -0.04);
            Vec3 to = new Vec3(-width * 0.52 + Math.cos(a) * 0.15, Math.sin(a) * 0.15, 0.12);
            JutsuEffectRenderer.tube(out, m, from, to, 0.012, fin % 2 == 0 ? 0xAAB6C2 : 0x5C6572, alpha);
            // Each fin ends in a thin warm-colored spike at half alpha that reaches 0.09 further
            // in depth.
            JutsuEffectRenderer.tube(out, m, to, to.m_82520_(0, 0, 0.09), 0.004, 0xF1CC8A, alpha / 2);
        }
    }

    private static void flame(VertexConsumer out, Matrix4f m, float width, int color, int alpha, float age) {
        // Embers rise on staggered phases and bend independently.
        for (int ember = 0; ember < 9; ember++) {
            // The phase wraps about every 15.4 ticks, so each ember climbs 0.28 and restarts at
            // the bottom.
            double phase = (age * 0.065 + ember * 0.173) % 1.0;
            double x = -width * 0.50 + Math.sin(ember * 2.4) * 0.15;
            Vec3 bottom = new Vec3(x, -0.12 + phase * 0.28, 0.04 + Math.cos(ember) * 0.06);
            Vec3 tip = bottom.m_82520_(Math.sin(age * 0.24 + ember) * 0.04, 0.16 + (ember % 3) * 0.025, 0.02);
            Vec3 bend = bottom.m_165921_(tip, 0.50).m_82520_(Math.cos(age * 0.18 + ember) * 0.035, 0, 0.013);
            JutsuEffectRenderer.quad(out, m, bottom.m_82520_(-0.024, 0, 0), bottom.m_82520_(0.024, 0, 0),
                    bend.m_82520_(0.018, 0, 0), bend.m_82520_(-0.018, 0, 0), color, alpha);
            // Repeating the tip closes the upper quad to a triangle, giving each ember a pointed
            // top.
            JutsuEffectRenderer.quad(out, m, bend.m_82520_(-0.018, 0, 0), bend.m_82520_(0.018, 0, 0),
                    tip, tip, color, alpha * 3 / 4);
            // The core color is tied to the dark flame value passed by mesh; any other flame color
            // gets a pale yellow core.
            JutsuEffectRenderer.tube(out, m, bottom, bend, 0.006, color == 0x1A111E ? 0x553240 : 0xFFE49B, alpha * 2 / 3);
        }
    }

    private static void crystal(VertexConsumer out, Matrix4f m, float width, int color, int accent, int alpha, float age) {
        for (int shard = 0; shard < 8; shard++) {
            double a = shard * Math.PI / 4.0;
            // The ring breathes between radius 0.105 and 0.135, each of the eight shards offset in
            // phase.
            double r = 0.12 + 0.015 * Math.sin(age * 0.2 + shard);
            double x = -width * 0.50;
            Vec3 base = new Vec3(x + Math.cos(a) * r, Math.sin(a) * r, 0);
            Vec3 tip = base.m_82520_(Math.cos(a) * 0.06, Math.sin(a) * 0.06, 0.15);
            Vec3 edge = base.m_82520_(Math.cos(a) * 0.025, Math.sin(a) * 0.025, 0.035);
            JutsuEffectRenderer.quad(out, m, base.m_82520_(-0.026, -0.014, 0), edge, tip, tip, color, alpha);
            // Two triangles per shard, one in the profile color and one in the accent at 3/4
            // alpha, meet at a shared edge point.
            JutsuEffectRenderer.quad(out, m, edge, base.m_82520_(0.021, -0.01, 0), tip, tip, accent, alpha * 3 / 4);
        }
    }

    private static void storm(VertexConsumer out, Matrix4f m, float width, int color, int accent, int alpha, float time) {
        for (int branch = 0; branch < 5; branch++) {
            double x = -width * 0.50;
            Vec3 last = new Vec3(x, -0.08, 0.0);
            for (int step = 1; step <= 5; step++) {
                // Driven by time rather than age, so the flicker does not follow the cast's fade
                // curve.
                Vec3 next = new Vec3(x + Math.sin(time * 0.25 + branch * 2 + step) * 0.11,
                        -0.08 + step * 0.055, (branch - 2) * 0.04);
                JutsuEffectRenderer.tube(out, m, last, next, 0.008, branch % 2 == 0 ? accent : color, alpha);
                last = next;
            }
        }
    }

    private static void water(VertexConsumer out, Matrix4f m, float width, int color, int accent, int alpha, float age) {
        for (int stream = 0; stream < 5; stream++) {
            Vec3 last = new Vec3(-width * 0.50 + (stream - 2) * 0.05, -0.13, 0);
            for (int step = 1; step <= 6; step++) {
                Vec3 next = new Vec3(-width * 0.50 + (stream - 2) * 0.05 + Math.sin(age * 0.12 + step * 0.7 + stream) * 0.028,
                        -0.13 + step * 0.05, step * 0.017);
                // Stream thickness tapers from 0.011 to 0.006 over six steps while rising 0.30 and
                // leaning 0.102 forward.
                JutsuEffectRenderer.tube(out, m, last, next, 0.012 - step * 0.001, stream % 2 == 0 ? color : accent, alpha / 2);
                last = next;
            }
        }
    }

    private static void weapon(VertexConsumer out, Matrix4f m, float width, int color, int accent, int alpha, float age) {
        for (int edge = 0; edge < 4; edge++) {
            double a = edge * Math.PI / 2.0 + age * 0.035;
            Vec3 base = new Vec3(-width * 0.50 + Math.cos(a) * 0.20, Math.sin(a) * 0.20, 0.04);
            // Each edge leans back toward the center as it moves forward, and even edges take the
            // profile color.
            Vec3 tip = base.m_82520_(-Math.cos(a) * 0.08, -Math.sin(a) * 0.08, 0.10);
            JutsuEffectRenderer.tube(out, m, base, tip, 0.008, edge % 2 == 0 ? color : accent, alpha);
            JutsuEffectRenderer.tube(out, m, tip, tip.m_82520_(0, 0, 0.07), 0.003, accent, alpha / 2);
        }
    }

    private static void memory(VertexConsumer out, Matrix4f m, float width, int color, int alpha, float age, boolean reverse) {
        for (int echo = 0; echo < 3; echo++) {
            // Three rings are a third of a cycle apart and wrap every 25 ticks (1 / 0.04).
            double phase = (age * 0.04 + echo / 3.0) % 1.0;
            // For recurrence the radius runs from 0.28 down to 0.08 instead of up, so its rings
            // close inward.
            double r = 0.08 + 0.20 * (reverse ? 1.0 - phase : phase);
            for (int stroke = 0; stroke < 8; stroke++) {
                double a = stroke * Math.PI / 4.0;
                double b = a + 0.28;
                // Each ring is eight short 0.28 rad arcs; later rings sit further forward and fade
                // to 2/3 and 1/3 alpha.
                JutsuEffectRenderer.tube(out, m, new Vec3(-width * 0.5 + Math.cos(a) * r, Math.sin(a) * r, echo * 0.045),
                        new Vec3(-width * 0.5 + Math.cos(b) * r, Math.sin(b) * r, echo * 0.045), 0.005, color, alpha * (3 - echo) / 3);
            }
        }
    }

    private static void guardian(VertexConsumer out, Matrix4f m, float width, float height, int color, int alpha, float age) {
        // Wisps only show during the first 14 ticks of the cast.
        if (age > 14.0f) return;
        for (int wisp = 0; wisp < 10; wisp++) {
            // Ten wisps 36° apart stand on a ring of radius 0.65 × width in the x–z plane, just
            // above the base.
            double a = wisp * Math.PI / 5.0;
            double r = width * 0.65;
            Vec3 base = new Vec3(Math.cos(a) * r, 0.06, Math.sin(a) * r);
            // Wisp height sways between 0.09 and 0.21 with a per-wisp phase.
            Vec3 top = base.m_82490_(0.85).m_82520_(0, 0.15 + Math.sin(age * 0.12 + wisp) * 0.06, 0);
            Vec3 side = new Vec3(-Math.sin(a), 0, Math.cos(a)).m_82490_(0.043);
            Vec3 bend = base.m_165921_(top, 0.55).m_82549_(side.m_82490_(Math.sin(age * 0.19 + wisp) * 0.55));
            JutsuEffectRenderer.quad(out, m, base.m_82546_(side), base.m_82549_(side), bend.m_82549_(side.m_82490_(0.55)), bend.m_82546_(side.m_82490_(0.55)), color, alpha / 2);
            // The repeated top closes the upper quad to a point, drawn at a third of the alpha.
            JutsuEffectRenderer.quad(out, m, bend.m_82546_(side.m_82490_(0.55)), bend.m_82549_(side.m_82490_(0.55)),
                    top, top, color, alpha / 3);
        }
    }

    private static void summon(VertexConsumer out, Matrix4f m, float width, int color, int accent, int alpha, float age,
            String power, String id) {
        boolean consuming = id.equals("phantom_dragons_nine_consuming_seals");
        boolean husk = power.equals("green_rinnegan") && (id.equals("gedo_mazo") || id.equals("ten_tails_revival"));
        // Example at age 5: gathered is 0.5, so the nine consuming seals sit at 0.975 × width and
        // the six others at 0.755 × width.
        int marks = consuming ? 9 : 6;
        double gathered = Math.min(1.0f, age / 10.0f);
        double radius = width * (consuming ? (1.15 - 0.35 * gathered) : (0.55 + 0.41 * gathered));
        for (int seal = 0; seal < marks; seal++) {
            // Consuming seals turn the other way and close inward; the rest widen outward.
            double a = seal * Math.PI * 2.0 / marks + age * (consuming ? -0.032 : 0.021);
            Vec3 radial = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            Vec3 tangent = new Vec3(-radial.f_82481_, 0.0, radial.f_82479_);
            Vec3 from = radial.m_82490_(radius).m_82520_(0, 0.035, 0);
            // Each mark runs from the outer radius inward to 0.57 of it, then hooks sideways by
            // 0.15 × width and outward by 0.11 × width.
            Vec3 to = radial.m_82490_(radius * 0.57).m_82520_(0, 0.04, 0);
            Vec3 corner = to.m_82549_(tangent.m_82490_(width * 0.15));
            JutsuEffectRenderer.tube(out, m, from, to, 0.013, color, alpha);
            JutsuEffectRenderer.tube(out, m, to, corner, 0.010, accent, alpha * 3 / 4);
            JutsuEffectRenderer.tube(out, m, corner, corner.m_82549_(radial.m_82490_(width * 0.11)), 0.008, accent, alpha / 2);
            // Green Rinnegan husk summons raise a spike from every other seal.
            if (husk && seal % 2 == 0) {
                // With six marks, seals 0, 2 and 4 carry spikes, whose height grows from 0.18 to
                // 0.42 × width over the first ten ticks.
                Vec3 tip = from.m_82490_(0.81).m_82520_(0, (0.18 + 0.24 * gathered) * width, 0);
                Vec3 spread = tangent.m_82490_(0.12 * width);
                JutsuEffectRenderer.quad(out, m, to.m_82546_(spread), to.m_82549_(spread), tip, tip, 0x9965DC, alpha / 2);
                JutsuEffectRenderer.tube(out, m, to, tip, 0.007, 0xE5C4FF, alpha * 2 / 3);
            }
        }
    }

    private static void dark(VertexConsumer out, Matrix4f m, float width, int alpha, float age) {
        for (int crack = 0; crack < 5; crack++) {
            // Five dark cracks 72° apart turn slowly, each pointing inward and forward from radius
            // 0.15.
            double a = crack * Math.PI * 2.0 / 5.0 + age * 0.018;
            Vec3 from = new Vec3(-width * 0.50 + Math.cos(a) * 0.15, Math.sin(a) * 0.15, 0.02);
            JutsuEffectRenderer.tube(out, m, from, from.m_82520_(-Math.cos(a) * 0.07, -Math.sin(a) * 0.07, 0.10), 0.012, 0x15131C, alpha);
        }
    }
}
