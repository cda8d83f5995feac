/*
 * Decides whether a block of a fluid in FluidTags.f_13131_ holds a player up, and on player ticks
 * shows particles where it does. canSupport requires the top fluid block, a player passing the
 * state checks including NormalChakra.isCharging and no WallWalking adhesion, limited downward
 * speed, and feet at or just above the surface.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Normal-Chakra water walking and its surface particle effect. */
@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WaterWalking {
    public static final double MAX_DOWNWARD_SPEED = 0.6D;
    private static final double SURFACE_REACH = 0.6D;
    private static final double EPSILON = 1.0E-5D;

    private WaterWalking() {}

    /**
     * A player class may implement this to give a second vertical value; canSupport takes the
     * lower of it and the velocity, so either one below -0.6 rejects support.
     */
    public interface Movement { double galdetra$waterWalkingMoveY(); }

    public static boolean canSupport(final Player player, final BlockGetter level,
            final BlockPos pos, final FluidState fluid) {
        // The check on the position from pos.m_7494_ rejects a block with the same tagged fluid on
        // top, so only the top layer supports.
        if (!fluid.m_205070_(FluidTags.f_13131_)
                || level.m_6425_(pos.m_7494_()).m_205070_(FluidTags.f_13131_)
                || !player.m_6084_() || player.m_5833_() || player.m_20159_()
                || player.m_150110_().f_35935_ || player.m_21255_()
                || player.m_6069_() || player.m_6144_() || player.m_5842_()
                || player.f_19794_ || player.f_19789_ > 3.0F
                || !NormalChakra.isCharging(player) || WallWalking.hasAdhesion(player)) {
            return false;
        }
        double verticalSpeed = player.m_20184_().f_82480_;
        if (player instanceof Movement movement) {
            verticalSpeed = Math.min(verticalSpeed, movement.galdetra$waterWalkingMoveY());
        }
        if (verticalSpeed < -MAX_DOWNWARD_SPEED) return false;
        // Surface is the block's y plus the fluid's m_76155_; e.g. 62 and 0.9 give 62.9, so feet
        // from 62.89999 to 63.5 qualify.
        final double surface = pos.m_123342_() + fluid.m_76155_(level, pos);
        final double feet = player.m_20191_().f_82289_;
        return feet >= surface - EPSILON && feet <= surface + SURFACE_REACH;
    }

    @SubscribeEvent
    public static void particles(final TickEvent.PlayerTickEvent event) {
        final Player player = event.player;
        if (event.phase != TickEvent.Phase.END
                || !(player.m_9236_() instanceof ServerLevel level)
                || !player.m_20096_() || player.f_19797_ % 5 != 0) {
            return;
        }
        final AABB box = player.m_20191_();
        // Scans positions from 0.04 below the feet up to them and stops at the first supporting
        // one whose surface lies within 0.04 of the feet, so at most one puff appears per call.
        for (final BlockPos pos : BlockPos.m_121940_(
                BlockPos.m_274561_(box.f_82288_, box.f_82289_ - 0.04D, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_, box.f_82289_, box.f_82293_))) {
            final FluidState fluid = level.m_6425_(pos);
            if (canSupport(player, level, pos, fluid)
                    && Math.abs(box.f_82289_ - pos.m_123342_()
                    - fluid.m_76155_(level, pos)) < 0.04D) {
                level.m_8767_(ParticleTypes.f_123769_, player.m_20185_(), box.f_82289_ + 0.02D,
                        player.m_20189_(), 2, 0.22D, 0.01D, 0.22D, 0.0D);
                return;
            }
        }
    }
}
