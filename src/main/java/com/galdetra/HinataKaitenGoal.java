/*
 * Runs a spinning area attack. When a hostile Monster is within 8 blocks, the mob stops and spins
 * for up to 30 ticks while a visual ring grows. Every third tick it damages and knocks back the
 * monsters inside the ring. It ends early once no target is within 8 blocks, then clears the
 * visual and starts an 80-step cooldown.
 */
package com.galdetra;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HinataKaitenGoal extends Goal {
    private static final double DETECTION_RADIUS = 8.0;
    private static final double ATTACK_RADIUS = 4.5;
    private static final int DURATION = 30;
    private static final int COOLDOWN = 80;

    private final HinataEntity hinata;
    private int activeTicks;
    private int cooldownTicks;

    public HinataKaitenGoal(HinataEntity hinata) {
        this.hinata = hinata;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The cooldown drops by one for each m_8036_ poll, not for each game tick, and no search
        // runs while it lasts.
        if (cooldownTicks > 0) { cooldownTicks--; return false; }
        return !nearbyTargets(DETECTION_RADIUS).isEmpty();
    }

    @Override
    public boolean m_8045_() {
        return activeTicks > 0 && hinata.m_6084_() && !nearbyTargets(DETECTION_RADIUS).isEmpty();
    }

    @Override
    public void m_8056_() {
        activeTicks = DURATION;
        hinata.m_21573_().m_26573_();
        if (hinata.m_9236_() instanceof ServerLevel server) {
            server.m_5594_(null, hinata.m_20183_(), SoundEvents.f_11736_, SoundSource.NEUTRAL, 1.2F, 1.7F);
        }
    }

    @Override
    public void m_8037_() {
        hinata.m_21573_().m_26573_();
        // At 60 degrees per tick, the mob turns five full circles over 30 ticks.
        float rotation = hinata.m_146908_() + 60.0F;
        hinata.m_146922_(rotation);
        hinata.m_5618_(rotation);
        hinata.m_5616_(rotation);
        if (hinata.m_9236_() instanceof ServerLevel server) {
            // The radius grows by 0.06 per elapsed tick, from 1.5 at activeTicks 30 to 3.24 at
            // activeTicks 1.
            JutsuVisuals.kaiten(hinata, 1.5 + (DURATION - activeTicks) * 0.06);
            // activeTicks 30, 27, ... 3 are the multiples of 3, so a full spin hits ten times.
            if (activeTicks % 3 == 0) hitNearbyTargets(server);
        }
        activeTicks--;
    }

    @Override
    public void m_8041_() {
        // Radius 0 clears the visual. Zeroing activeTicks also keeps m_8045_ false until m_8056_
        // runs again.
        if (!hinata.m_9236_().f_46443_) JutsuVisuals.kaiten(hinata, 0.0);
        activeTicks = 0;
        cooldownTicks = COOLDOWN;
    }

    private List<LivingEntity> nearbyTargets(double radius) {
        // The box grows by the radius sideways but only 3 vertically, and the sphere test then
        // trims its corners.
        AABB area = hinata.m_20191_().m_82377_(radius, 3.0, radius);
        return hinata.m_9236_().m_6443_(LivingEntity.class, area,
                entity -> entity.m_6084_() && !hinata.m_7307_(entity)
                        && entity instanceof Monster
                        && !ShindoNpcRelations.isFriendlyNpc(entity)
                        && AbilityCollision.intersectsSphere(entity.m_20191_(), hinata.m_20182_(), radius)
                        && hinata.m_142582_(entity));
    }

    private void hitNearbyTargets(ServerLevel server) {
        double visibleRadius = 1.5 + (DURATION - activeTicks) * 0.06;
        for (LivingEntity target : nearbyTargets(visibleRadius)) {
            Vec3 away = target.m_20182_().m_82546_(hinata.m_20182_());
            Vec3 horizontal = new Vec3(away.f_82479_, 0.0, away.f_82481_);
            // A target almost exactly level with the mob (squared horizontal length under 0.001)
            // is pushed along +x so a near-zero vector is not normalized.
            if (horizontal.m_82556_() < 0.001) horizontal = new Vec3(1.0, 0.0, 0.0);
            horizontal = horizontal.m_82541_().m_82490_(1.45);
            // Damage equals the mob's current f_22281_ value, which HinataEntity.createAttributes
            // sets to 5. The push is 1.45 sideways and 0.45 up.
            target.m_6469_(hinata.m_269291_().m_269333_(hinata), (float) hinata.m_21133_(Attributes.f_22281_));
            target.m_20334_(horizontal.f_82479_, 0.45, horizontal.f_82481_);
            target.f_19864_ = true;
        }
        server.m_5594_(null, hinata.m_20183_(), SoundEvents.f_12317_, SoundSource.NEUTRAL, 1.0F, 1.25F);
    }
}
