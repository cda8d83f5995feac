/*
 * Tests blocks placed through TemporaryJutsuBlocks. A block given a lifetime of 5 ticks must still
 * be there after 3 ticks and gone after 6. Placing is refused at the player's own position, and a
 * break event posted on the bus for a tracked block must be cancelled, leave air and drop the
 * block from tracking. Each test writes the position back in finally.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

class SystemWorldEffectsTest {
    @Test
    void aTemporaryJutsuBlockTurnsBackIntoAirWhenItsTimeIsUp() throws Exception {
        ServerLevel level = Systems.game().level();
        // The offset (6, 3, 6) keeps the test block clear of the player, since placing where
        // someone stands is refused.
        BlockPos pos = Systems.game().player().m_20183_().m_7918_(6, 3, 6);
        try {
            // 5 is the lifetime in ticks: tick 3 falls inside it and tick 6 falls past it, which
            // brackets the expiry.
            assertTrue(TemporaryJutsuBlocks.place(level, pos, Blocks.f_50069_.m_49966_(), 5));
            Systems.game().act("tick 3");
            assertEquals(Blocks.f_50069_, level.m_8055_(pos).m_60734_());
            Systems.game().act("tick 3");
            assertTrue(level.m_8055_(pos).m_60795_());
        } finally {
            // Runs even when an assertion fails, so the placed block cannot outlive the test.
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void noBlockWhereSomeoneStandsAndBreakingOneGivesNothingButAir() throws Exception {
        ServerPlayer player = Systems.game().player();
        ServerLevel level = Systems.game().level();
        BlockPos pos = player.m_20183_().m_7918_(-6, 3, -6);
        try {
            assertFalse(TemporaryJutsuBlocks.place(level, player.m_20183_(), Blocks.f_50069_.m_49966_(), 100));
            assertTrue(TemporaryJutsuBlocks.place(level, pos, Blocks.f_50069_.m_49966_(), 100));
            // The event is posted directly to MinecraftForge.EVENT_BUS, so the mod's handler must
            // cancel the break itself, clear the block and stop tracking it.
            BlockEvent.BreakEvent breaking = new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), player);
            MinecraftForge.EVENT_BUS.post(breaking);
            assertTrue(breaking.isCanceled());
            assertTrue(level.m_8055_(pos).m_60795_());
            assertFalse(TemporaryJutsuBlocks.tracked(level, pos));
        } finally {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
