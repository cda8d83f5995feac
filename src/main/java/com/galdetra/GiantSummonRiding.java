/*
 * Riding helpers for tamable giant summons: who drives a ridden summon, whether an owner may mount
 * onto its head, and where a rider lands on dismount. The head point depends on the summon's type;
 * it serves both as the mount seat and as the fallback dismount spot.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class GiantSummonRiding {
    private GiantSummonRiding() {}

    /**
     * Null means no player drives the summon; the passenger is returned only when every condition
     * in the chain holds.
     */
    static Player controller(TamableAnimal summon) {
        return !summon.m_21525_()
                && summon.m_146895_() instanceof Player player
                && summon.m_21830_(player) && player.m_6084_() && !player.m_5833_()
                ? player : null;
    }

    /**
     * m_20197_ must be empty, so a summon carries at most one rider.
     */
    static boolean canRide(TamableAnimal summon, Entity passenger) {
        return summon.m_6084_() && !summon.m_6162_() && summon.m_20197_().isEmpty()
                && passenger instanceof Player player && player.m_6084_()
                && !player.m_5833_() && summon.m_21830_(player);
    }

    static InteractionResult mount(TamableAnimal summon, Player player) {
        // PASS rather than FAIL lets other interactions handle the click when riding does not
        // apply.
        if (player.m_36341_() || player.m_20159_() || !canRide(summon, player)) {
            return InteractionResult.PASS;
        }
        Vec3 seat = headPosition(summon).m_82520_(0.0, player.m_6049_(), 0.0);
        AABB space = player.m_6972_(player.m_20089_()).m_20393_(seat);
        // The seat box is m_6972_ of the player's m_20089_, moved to the seat; it must pass both
        // the m_6857_ and m_45756_ checks.
        if (!summon.m_9236_().m_6857_().m_61935_(space) ||
                !summon.m_9236_().m_45756_(summon, space)) {
            return InteractionResult.FAIL;
        }
        // Only the server performs the ride; both sides return m_19078_ of the client flag.
        if (!summon.m_9236_().f_46443_) {
            if (!player.m_20329_(summon)) return InteractionResult.FAIL;
            summon.m_7332_(player);
        }
        return InteractionResult.m_19078_(summon.m_9236_().f_46443_);
    }

    /**
     * Offsets are model units divided by 16 and then scaled. For Gamabunta, the scale is 8 /
     * 1.6374332 ≈ 4.886, giving upwards ≈ 8.0 and forward ≈ 0.76; the fallback toad also gets
     * upwards 0.875 × 9.143 = 8.0.
     */
    static Vec3 headPosition(TamableAnimal summon) {
        double upwards;
        double forward;
        if (summon instanceof KatsuyuEntity) {
            upwards = 25.53 * KatsuyuEntity.GIANT_SCALE / 16.0;
            forward = 6.6 * KatsuyuEntity.GIANT_SCALE / 16.0;
        } else if (summon instanceof AodaEntity) {
            upwards = 22.24 * GiantSummonSize.AODA_SCALE / 16.0;
            forward = 3.5 * GiantSummonSize.AODA_SCALE / 16.0;
        } else if (summon instanceof SummonedSnakeEntity) {
            upwards = 24.18 * GiantSummonSize.MANDA_SCALE / 16.0;
            forward = 3.5 * GiantSummonSize.MANDA_SCALE / 16.0;
        } else if (summon instanceof GamabuntaEntity) {
            upwards = 26.198932 * GiantSummonSize.GAMABUNTA_SCALE / 16.0;
            forward = 2.5 * GiantSummonSize.GAMABUNTA_SCALE / 16.0;
        } else {
            upwards = 0.875 * GiantSummonSize.Summon.LEGACY_TOAD.modelScale();
            forward = 0.375 * GiantSummonSize.Summon.LEGACY_TOAD.modelScale();
        }
        return summon.m_20182_()
                .m_82549_(Vec3.m_82498_(0.0f, summon.f_20883_).m_82490_(forward))
                .m_82520_(0.0, upwards, 0.0);
    }

    /**
     * For m_20205_ values of 12 and 0.6, reach is 6 + 0.3 + 1 = 7.3. Eight yaw offsets are tried
     * in order, from the two sides to behind; for each, blocks are scanned from 3 above down to 8
     * below. The first feet point is taken whose box misses the summon's box and passes the
     * m_45756_ and m_6857_ checks.
     */
    static Vec3 dismount(TamableAnimal summon, LivingEntity passenger) {
        passenger.m_183634_();
        double reach = summon.m_20205_() / 2.0f + passenger.m_20205_() / 2.0f + 1.0f;
        for (int side : new int[]{90, -90, 45, -45, 0, 135, -135, 180}) {
            Vec3 offset = Vec3.m_82498_(0.0f, summon.f_20883_ + side).m_82490_(reach);
            Vec3 side_point = summon.m_20182_().m_82549_(offset);
            for (int dy = 3; dy >= -8; dy--) {
                BlockPos block = BlockPos.m_274561_(side_point.f_82479_, summon.m_20186_() + dy, side_point.f_82481_);
                if (!summon.m_9236_().m_46805_(block) || summon.m_9236_().m_151570_(block)) continue;
                Vec3 feet = DismountHelper.m_38441_(passenger.m_6095_(), summon.m_9236_(), block, true);
                if (feet == null) continue;
                AABB space = passenger.m_6972_(passenger.m_20089_()).m_20393_(feet);
                if (!space.m_82381_(summon.m_20191_()) && summon.m_9236_().m_45756_(passenger, space)
                        && summon.m_9236_().m_6857_().m_61935_(space)) return feet;
            }
        }
        // When no spot fits, the rider gets f_19591_ for 200 ticks and is placed 1 block above the
        // head.
        passenger.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 200, 0, false, false));
        return headPosition(summon).m_82520_(0.0, 1.0, 0.0);
    }
}
