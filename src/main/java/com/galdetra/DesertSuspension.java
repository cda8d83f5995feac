/*
 * Lets a player cast a sand board while standing still on solid ground, and keeps that board going
 * while they ride it. cast checks the caster and finds the block just under their feet. It then
 * needs an upward-facing contact within a thin band around the feet before it summons a
 * SandBoardEntity and refreshes flight. While the player rides a board they own, tickRider charges
 * chakra, removes the board when the technique or chakra runs out, and can start Palladium flight.
 * PlatformBlock collides only in the upper half of its cell.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.energybar.EnergyBar;

/** Casting checks, platform block and rider upkeep for the sand board suspension technique. */
final class DesertSuspension {
    /**
     * Chakra taken at each 20-tick charge. From 100 chakra, twelve charges leave 4, and the
     * thirteenth clamps to 0 and removes the board.
     */
    static final int UPKEEP = 8;
    /**
     * Looked up on every rider tick, so the board is removed as soon as the technique is no longer
     * learned or unlocked.
     */
    private static final AbilityReference TECHNIQUE =
            new AbilityReference(NormalChakra.POWER, "desert_suspension");
    /**
     * Flight ability whose enabled state decides whether a rider is put into Palladium flight.
     */
    private static final AbilityReference FLIGHT =
            new AbilityReference(NormalChakra.POWER, "mode_flight");

    final static class PlatformBlock extends Block {
        /**
         * Full width in x and z, spanning y 8 to 16 of 16, which is the top half of the cell.
         */
        private static final VoxelShape TOP_HALF =
                Block.m_49796_(0.0, 8.0, 0.0, 16.0, 16.0, 16.0);

        PlatformBlock() {
            // Properties start from a vanilla block's settings and then set push reaction BLOCK,
            // so pistons cannot move the platform.
            super(BlockBehaviour.Properties.m_60926_(Blocks.f_49992_).m_222994_().m_60955_()
                    .m_278166_(PushReaction.BLOCK));
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // The same upper-half shape is returned for every state, position and context.
            return TOP_HALF;
        }
    }

    private DesertSuspension() { }

    static boolean cast(LivingEntity owner) {
        // Any failed check ends the cast with false before anything is summoned. The checks are:
        // not a player, not in a ServerLevel, or any of the listed player states.
        if (!(owner instanceof Player player) || !(player.m_9236_() instanceof ServerLevel level)
                || !player.m_6084_() || player.m_5833_() || player.m_20159_() || player.m_20160_()
                || player.m_5803_() || player.m_21255_() || player.m_6069_()) {
            return false;
        }
        Vec3 feet = player.m_20182_();
        // Samples 0.01 below the feet, so feet resting exactly on a block top at y 64.0 select the
        // block at y 63, not the air block at 64.
        BlockPos support = BlockPos.m_274446_(feet.m_82520_(0.0, -0.01, 0.0));
        if (!level.m_46805_(support)) return false;
        BlockState ground = level.m_8055_(support);
        // Three specific ground block types, and any ground reporting itself as burning, refuse
        // the cast.
        if (ground.m_60713_(Blocks.f_50450_) || ground.m_60713_(Blocks.f_50128_)
                || ground.m_60713_(Blocks.f_152499_) || ground.isBurning(level, support)) return false;
        // Clips a short vertical segment, from 0.015 above the feet to 0.04 below, against the
        // support block's shape. For example, feet at 64.02 above a top face at 64.0 give a
        // segment from 64.035 to 63.98, which crosses the face.
        BlockHitResult contact = ground.m_60742_(level, support, CollisionContext.m_82750_(player))
                .m_83220_(feet.m_82520_(0.0, 0.015, 0.0),
                        feet.m_82520_(0.0, -0.04, 0.0), support);
        // The cast fails unless the segment hits the top (UP) face from outside, so the feet must
        // rest on the top surface rather than hover or sit against a side.
        if (contact == null || contact.m_82436_() || contact.m_82434_() != Direction.UP) return false;
        // A failed summon returns false before flight is refreshed, leaving no side effects.
        if (SandBoardEntity.summon(level, player) == null) return false;
        SixPathsFlight.refresh(player);
        return true;
    }

    static boolean riding(Player player) {
        // True only for a live board owned by this player; riding someone else's board does not
        // count.
        return player.m_20202_() instanceof SandBoardEntity board
                && board.m_6084_() && board.isOwnedBy(player);
    }

    static void tickRider(Player player) {
        // Riders who do not own their board are ignored completely, including the flight step.
        if (!(player.m_20202_() instanceof SandBoardEntity board) || !board.isOwnedBy(player)) return;
        // Upkeep and removal run only when this level flag is clear. The flight step below runs
        // either way.
        if (!player.m_9236_().f_46443_) {
            AbilityInstance learned = TECHNIQUE.getEntry(player);
            EnergyBar chakra = NormalChakra.get(player);
            // The board is removed, with no message, if the player fails either state check, lacks
            // or has not unlocked the technique, or has no chakra bar.
            if (!player.m_6084_() || player.m_5833_() || learned == null || !learned.isUnlocked() || chakra == null) {
                board.m_146870_(); return;
            }
            // Charges at board ages 20, 40, 60 and so on; age 0 is skipped so a newly summoned
            // board is not charged at once.
            if (board.f_19797_ > 0 && board.f_19797_ % 20 == 0) {
                // Clamped so chakra never goes below zero, which makes the zero test below
                // reliable.
                chakra.set(Math.max(0, chakra.get() - UPKEEP));
                if (chakra.get() == 0) {
                    board.m_146870_();
                    player.m_5661_(Component.m_237113_("Your sand board crumbled as your chakra ran out."), true);
                    return;
                }
            }
        }
        // Start Palladium flight for the rider when the flight ability is enabled and none is active yet.
        if (player instanceof PalladiumPlayerExtension extension) {
            FlightHandler handler = extension.palladium$getFlightHandler();
            // An existing flight type is left alone, so this only starts flight and never switches
            // it.
            if (handler.getFlightType().isNotNull()) return;
            AbilityInstance flight = FLIGHT.getEntry(player);
            if (flight == null || !flight.isEnabled()) return;
            FlightHandler.FlightType available = FlightHandler.getAvailableFlightType(player);
            if (available.isNotNull()) {
                // A player flag is cleared before the available flight type is installed.
                player.m_6853_(false);
                handler.setFlightType(available);
            }
        }
    }
}
