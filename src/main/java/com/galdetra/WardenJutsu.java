/*
 * Fires Warden techniques for a player whose chakra mode is a Warden form and who holds the
 * warden_jinchuriki power. When called, techniques() asks began() which abilities just started
 * through JutsuMastery.nativeCast, records each cast and runs the matching effect, with damage and
 * duration scaled from base values by JutsuMastery. The area techniques share enemiesWithin() for
 * targeting, and each technique ends by playing a sound and sending a JutsuVisuals shape.
 */
package com.galdetra;

import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Warden Jinchūriki techniques. */
public final class WardenJutsu {
    private static final String POWER = "warden_jinchuriki";
    static final String SONIC_BOOM = "warden_sonic_boom", ROAR = "warden_resonant_roar",
            DARKNESS = "warden_darkness_pulse", SENSE = "warden_echo_sense";
    /**
     * Colours passed to JutsuVisuals.send for the effects.
     */
    private static final int SCULK = 0x18505B, SOUL = 0x7DEFDB;

    private WardenJutsu() {}

    /** Runs the Warden techniques that began this tick. Darkness is always cleared from the host;
     *  form 69 stops there, and only form 68 has the area techniques. */
    static void techniques(ServerPlayer host) {
        int tailed = ChakraModeEvents.mode(host);
        if (!ChakraModeEvents.isWardenForm(tailed)) return;
        IPowerHolder holder = FiftyJutsuEvents.holder(host, POWER);
        if (holder == null) return;
        if (host.m_21023_(MobEffects.f_216964_)) host.m_21195_(MobEffects.f_216964_);
        if (tailed == 69) return;
        // Each began() call records the cast as a side effect, so the checks run only for the
        // forms that allow them.
        if (began(host, holder, SONIC_BOOM)) sonicBoom(host);
        if (tailed != 68) return;
        if (began(host, holder, ROAR)) resonantRoar(host);
        if (began(host, holder, DARKNESS)) darknessPulse(host);
        if (began(host, holder, SENSE)) echoSense(host);
    }

    /**
     * True only for a present, enabled ability that nativeCast reports as started; credits the
     * cast to the holder's power id before returning.
     */
    private static boolean began(ServerPlayer host, IPowerHolder holder, String id) {
        AbilityInstance ability = holder.getAbilities().get(id);
        if (ability == null || !ability.isEnabled() || !JutsuMastery.nativeCast(ability)) return false;
        JutsuMastery.performed(host, holder.getPower().getId(), id);
        return true;
    }

    /**
     * Traces up to 24 blocks along m_20154_ from m_146892_ for a living enemy other than an armor
     * stand, searching a box around the ray grown by 1.
     */
    private static void sonicBoom(ServerPlayer host) {
        Vec3 origin = host.m_146892_();
        Vec3 end = origin.m_82549_(host.m_20154_().m_82490_(24.0));
        EntityHitResult hit = ProjectileUtil.m_37287_(host, origin, end, new AABB(origin, end).m_82400_(1),
                e -> e instanceof LivingEntity le && !(e instanceof ArmorStand) && FireReleaseJutsus.enemy(host, le), origin.m_82557_(end));
        if (hit != null) {
            // The beam visual then ends at the hit point instead of full range.
            end = hit.m_82450_();
            LivingEntity target = (LivingEntity) hit.m_82443_();
            if (target.m_6469_(host.m_269291_().m_269285_(host),
                    JutsuMastery.strength(host, POWER, SONIC_BOOM, 10.0F))) {
                // Knockback only if the damage call returned true; its arguments run from target
                // to host.
                target.m_147240_(0.6, host.m_20185_() - target.m_20185_(), host.m_20189_() - target.m_20189_());
            }
        }
        // Sound and visual play even when nothing is hit.
        host.m_9236_().m_5594_(null, host.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 1, 1);
        JutsuVisuals.send(host, JutsuVisuals.Shape.WARDEN_SONIC_BOOM, origin, end, SOUL, 0.4, 8);
    }

    /**
     * The box query is a cube around the box centre; intersectsSphere trims it to the true radius,
     * and armor stands and non-enemies are dropped.
     */
    private static List<LivingEntity> enemiesWithin(ServerPlayer host, double radius) {
        Vec3 c = host.m_20191_().m_82399_();
        return host.m_9236_().m_6443_(LivingEntity.class, new AABB(c, c).m_82400_(radius),
                e -> !(e instanceof ArmorStand) && FireReleaseJutsus.enemy(host, e)
                        && AbilityCollision.intersectsSphere(e.m_20191_(), c, radius));
    }

    private static void resonantRoar(ServerPlayer host) {
        Vec3 c = host.m_20191_().m_82399_();
        float damage = JutsuMastery.strength(host, POWER, ROAR, 12.0F);
        // Damage is computed once from base 12 and applied to each enemy within 7 that passes
        // m_142582_; knockback of 1.6 only where damage landed.
        for (LivingEntity e : enemiesWithin(host, 7.0)) {
            if (host.m_142582_(e) && e.m_6469_(host.m_269291_().m_269285_(host), damage)) {
                e.m_147240_(1.6, c.f_82479_ - e.m_20185_(), c.f_82481_ - e.m_20189_());
            }
        }
        host.m_9236_().m_5594_(null, host.m_20183_(), SoundEvents.f_215769_, SoundSource.PLAYERS, 1, 1);
        JutsuVisuals.send(host, JutsuVisuals.Shape.GRAVITY_PUSH, c, c, SOUL, 7.0, 12);
    }

    private static void darknessPulse(ServerPlayer host) {
        // Base 120 ticks scaled by mastery; both effects get this duration, amplifier 0 and the
        // host as source, for every enemy within 12.
        int ticks = JutsuMastery.duration(host, POWER, DARKNESS, 120);
        for (LivingEntity e : enemiesWithin(host, 12.0)) {
            e.m_147207_(new MobEffectInstance(MobEffects.f_216964_, ticks, 0), host);
            e.m_147207_(new MobEffectInstance(MobEffects.f_19613_, ticks, 0), host);
        }
        host.m_9236_().m_5594_(null, host.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 1, 0.7f);
        JutsuVisuals.send(host, JutsuVisuals.Shape.RING, host.m_20182_(), host.m_20182_(), SCULK, 12.0, 16);
    }

    /** Reports up to the 3 nearest enemies within 24 blocks that are not sneaking, silent or
     *  standing on vibration-dampening blocks, with their direction and distance. */
    private static void echoSense(ServerPlayer host) {
        // Sorted by m_20280_ from the host, nearest first, then cut to 3.
        List<LivingEntity> echoes = enemiesWithin(host, 24.0).stream()
                .filter(e -> !e.m_20161_() && !e.m_213854_() && !e.m_20075_().m_204336_(BlockTags.f_215836_))
                .sorted(Comparator.comparingDouble(host::m_20280_)).limit(3).toList();
        // The text is either the empty-result message or the prefix for the entries.
        MutableComponent report = Component
                .m_237113_(echoes.isEmpty() ? "No enemy echoes nearby." : "Echoes  ");
        for (int i = 0; i < echoes.size(); i++) {
            LivingEntity e = echoes.get(i);
            // Entries after the first are separated by a bullet; each gives the name, the
            // BossSensing direction and the distance rounded to whole metres.
            if (i != 0) report.m_130946_("  •  ");
            report.m_7220_(e.m_5446_()).m_130946_(" " + BossSensing.direction(host.m_20183_(), e.m_20183_())
                    + " " + Math.round(host.m_20270_(e)) + "m");
        }
        host.m_5661_(report, true);
        host.m_9236_().m_5594_(null, host.m_20183_(), SoundEvents.f_215764_, SoundSource.PLAYERS, 0.8f, 1);
        JutsuVisuals.send(host, JutsuVisuals.Shape.RING, host.m_20182_(), host.m_20182_(), SOUL, 3, 12);
    }
}
