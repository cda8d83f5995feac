/*
 * Static Akatsuki attacks fired by a caster: a water shark, fans of clay birds or paper shuriken,
 * and a clay blast. The fan attacks build a side and an up axis from the aim, fire one shared
 * jutsu projectile per direction from the caster's eyes, then play their sound.
 */
package com.galdetra;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Caster-owned Akatsuki signature actions.
 */
public final class AkatsukiJutsus {

    private AkatsukiJutsus() {}

    public static void waterShark(LivingEntity caster, Vec3 aim) {
        WaterReleaseJutsus.sharkBullet(caster, aim);
        sound(caster, SoundEvents.f_11917_);
    }

    /** Three clay birds in a horizontal fan. */
    public static void clayBirds(LivingEntity caster, Vec3 aim) {
        Vec3 forward = aim.m_82541_();
        Vec3 side = side(forward);
        // Offsets of -0.13, 0 and 0.13 along the side axis spread three kind-8 shots left, centre
        // and right.
        for (int i = -1; i <= 1; i++) shoot(caster, 8, forward.m_82549_(side.m_82490_(i * 0.13D)), 1.1F);
        sound(caster, SoundEvents.f_12479_);
    }

    /** Seven paper shuriken: one straight ahead and six in a ring around the forward vector. */
    public static void paperShuriken(LivingEntity caster, Vec3 aim) {
        Vec3 forward = aim.m_82541_();
        Vec3 side = side(forward);
        Vec3 up = side.m_82537_(forward).m_82541_();
        for (int i = 0; i < 7; i++) {
            // For i from 1 to 6 the angle steps 60 degrees from 0 to 300, placing six shots on a
            // 0.09 circle in the side-up plane; i of 0 goes straight.
            double angle = (i - 1) * Math.PI / 3.0D;
            Vec3 direction = i == 0 ? forward : forward.m_82549_(side.m_82490_(Math.cos(angle) * 0.09D)).m_82549_(up.m_82490_(Math.sin(angle) * 0.09D));
            shoot(caster, 9, direction, 2.2F);
        }
        sound(caster, SoundEvents.f_12317_);
    }

    private static Vec3 side(Vec3 forward) {
        Vec3 side = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D)).m_82541_();
        // Aiming straight up or down makes the cross product with world up zero, so the x axis is
        // used as the side.
        return side.m_82556_() < 0.1D ? new Vec3(1.0D, 0.0D, 0.0D) : side;
    }

    private static void shoot(LivingEntity caster, int kind, Vec3 direction, float speed) {
        // Spawning happens only on the server, and a near-zero direction fires nothing.
        if (!(caster.m_9236_() instanceof ServerLevel level) || direction.m_82556_() < 0.001D) return;
        CanonJutsuProjectileEntity projectile = GaldeTra.CANON_JUTSU_PROJECTILE.get().m_20615_(level);
        if (projectile == null) return;
        projectile.setKind(kind);
        projectile.m_5602_(caster);
        projectile.m_146884_(caster.m_146892_());
        projectile.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, speed, 0.0F);
        level.m_7967_(projectile);
    }

    private static void sound(LivingEntity caster, net.minecraft.sounds.SoundEvent sound) {
        // A null player makes the sound reach everyone nearby.
        if (!caster.m_9236_().f_46443_) caster.m_9236_().m_5594_(null, caster.m_20183_(), sound, SoundSource.HOSTILE, 1.0F, 1.1F);
    }

    /** Clay detonation burst at the given center. */
    static void detonateClay(LivingEntity caster, Vec3 center) {
        BakutonEffects.burst(caster, center, 3.0, 12.0F, "c1_clay_birds");
    }
}
