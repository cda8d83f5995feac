package com.galdetra;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * What is left of the canon jutsu runtime once each release moved into its own *ReleaseJutsus
 * class: the base enemy rule every release builds on, and the Pressure Damage blast.
 */
public final class CanonJutsuEvents {
    private static final double PRESSURE_RADIUS = 3.5;
    private static final float PRESSURE_DAMAGE = 14.0F;

    private CanonJutsuEvents() {}

    /**
     * The base rule: never the owner or its allies, only living non-spectators, and a player only
     * when not in creative and, for a player attacker, only when that player may hurt them.
     */
    static boolean enemy(LivingEntity owner, LivingEntity target) {
        return target != owner && target.m_6084_() && !target.m_5833_() && !owner.m_7307_(target)
                && (!(target instanceof Player p) || !p.m_7500_() && (!(owner instanceof Player caster) || caster.m_7099_(p)));
    }

    /**
     * Pressure Damage landing at centre: every enemy within the radius, in clear line of the
     * centre, takes wind damage falling off with distance and is thrown away from the centre.
     */
    static void pressureBlast(LivingEntity owner, Vec3 center) {
        if (!(owner.m_9236_() instanceof ServerLevel level)) return;
        JutsuVisuals.send(owner, JutsuVisuals.Shape.WIND_GUST, center, center, 0xABDFD2, PRESSURE_RADIUS, 8);
        float peak = JutsuMastery.strength(owner, "chakra", "pressure_damage", PRESSURE_DAMAGE);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(PRESSURE_RADIUS),
                e -> FireReleaseJutsus.enemy(owner, e))) {
            Vec3 mass = target.m_20191_().m_82399_();
            double distance = mass.m_82554_(center);
            if (distance > PRESSURE_RADIUS || level.m_45547_(new ClipContext(center, mass, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, owner)).m_6662_() != HitResult.Type.MISS) continue;
            float falloff = (float) (1.0 - 0.5 * distance / PRESSURE_RADIUS);
            if (!target.m_6469_(JutsuDamage.typed(owner.m_269291_().m_269104_(owner, owner), AbilityVisualProfile.Family.WIND), peak * falloff)) continue;
            Vec3 push = mass.m_82546_(center).m_82542_(1, 0, 1);
            push = push.m_82556_() < 1.0E-4 ? Vec3.f_82478_ : push.m_82541_().m_82490_(1.2 * falloff);
            target.m_20256_(target.m_20184_().m_82520_(push.f_82479_, 0.35 * falloff, push.f_82481_));
            target.f_19864_ = true;
        }
    }

    /**
     * Casts and effects of the releases are kept, ticked and cleared by the release classes
     * themselves (level ticks, NpcJutsuCasting.clear); no canon state is held per mob here.
     */
    static void tickEntity(Mob mob) {}

    static void clear(Mob mob) {}
}
