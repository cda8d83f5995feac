/*
 * Supplies the hand centers and hit radius that HandJutsuDash sweeps each tick, plus hand sizes
 * for each ability. Every size scales with caster width / 0.6, floored at 0.01. Centers come from
 * a horizontal forward-and-right basis taken from the look vector.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class HandJutsuGeometry {
    private HandJutsuGeometry() {}

    public static float handSize(String ability, boolean firstPerson) {
        return switch (ability) {
            case "odama_rasengan" -> firstPerson ? 0.52F : 0.62F;
            case "earth_release_rasengan","fire_release_rasengan" -> firstPerson ? 0.20F : 0.25F;
            case "planetary_rasengan","spiralling_absorption_sphere","rasengan_barrage","spiralling_strife_spheres" -> firstPerson ? 0.20F : 0.25F;
            case "chidori" -> firstPerson ? 0.23F : 0.25F;
            case "onyx_chidori","kamui_lightning_cutter" -> firstPerson ? 0.26F : 0.28F;
            default -> firstPerson ? 0.16F : 0.20F;
        };
    }

    /**
     * At scale 1, the default hand of 0.20 gives 0.20 × 2 × 0.46 = 0.184, and chidori gives 0.25 ×
     * 2.74 = 0.685. The rasenshuriken uses a fixed 1.322 before scaling.
     */
    public static double radius(LivingEntity caster, String ability) {
        double scale = Math.max(0.01, caster.m_20205_() / 0.6), hand = handSize(ability, false);
        double radius = switch (ability) {
            case "chidori","onyx_chidori","kamui_lightning_cutter" -> hand * 2.74;
            case "planetary_rasengan" -> hand * 2.0 * 1.0248;
            case "spiralling_absorption_sphere" -> hand * 2.0 * 0.46 * 1.7;
            case "melee_rasenshuriken" -> 1.322;
            default -> hand * 2.0 * 0.46;
        };
        return radius * scale;
    }

    public static List<Vec3> centers(LivingEntity caster, String ability) {
        double scale = Math.max(0.01, caster.m_20205_() / 0.6);
        Vec3 look = caster.m_20154_().m_82541_(), forward = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // A look straight up or down has no horizontal part, so +z is used as forward.
        forward = forward.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : forward.m_82541_();
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // One sphere per remaining charge, laid out in two rows at either side of the torso.
        if (ability.equals("spiralling_strife_spheres")) {
            List<Vec3> centers = new ArrayList<>(); int remaining = RasenganCharge.remaining(caster); Vec3 torso = caster.m_20182_().m_82520_(0.0D, 1.5 * scale, 0.0D);
            // The start index skips spent slots. With 2 charges left, i runs over 2 and 3, giving
            // the lower row on both sides. With 0 left there are none; with more than 4, all four
            // are kept. Even i goes left and odd i goes right; i below 2 is the upper row.
            for (int i = Math.max(0, 4 - remaining); i < 4; i++) {
                int side = i % 2 == 0 ? -1 : 1;
                centers.add(torso.m_82549_(right.m_82490_(side * 0.9 * scale)).m_82549_(forward.m_82490_(1.1 * scale)).m_82520_(0.0D, (i < 2 ? 0.35 : -0.65) * scale, 0.0D));
            }
            return centers;
        }
        // The palm sits 0.4 below m_146892_ and 0.65 along the look. Single-hand abilities use the
        // right-offset hand; the barrage adds the mirrored one.
        Vec3 palm = caster.m_146892_().m_82520_(0.0D, -0.4 * scale, 0.0D).m_82549_(look.m_82490_(0.65 * scale));
        if (ability.equals("rasengan_barrage")) return List.of(palm.m_82549_(right.m_82490_(0.3 * scale)), palm.m_82546_(right.m_82490_(0.3 * scale)));
        return List.of(palm.m_82549_(right.m_82490_(0.3 * scale)));
    }
}
