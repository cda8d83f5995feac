/*
 * Tests TemporaryJutsuBlocks.place on a booted server: a placed gate lasts for the tick count it
 * was given, breaking one leaves air, and placement is refused on the player's own block.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;

class BlockTemporaryJutsuBlocksTest {
    @Test
    void aJutsuGateStandsItsTimeAndBreakingOneGivesBackWhatWasThere() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        var level = game.level();
        // at is offset (6, 0, -6) from the player's block, and broken lies two further along x.
        BlockPos at = game.player().m_20183_().m_7918_(6, 0, -6), broken = at.m_7918_(2, 0, 0);
        assertTrue(TemporaryJutsuBlocks.place(level, at, GaldeTra.RASHOMON_GATE.get().m_49966_(), 20));
        assertTrue(TemporaryJutsuBlocks.place(level, broken, GaldeTra.RASHOMON_GATE.get().m_49966_(), 20));
        // post returns true, meaning a listener cancelled the break, and the next assert shows the
        // spot is left as air rather than the gate.
        assertTrue(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, broken, level.m_8055_(broken), game.player())));
        assertTrue(level.m_8055_(broken).m_60795_());
        // With a lifetime of 20, the gate still stands after 10 ticks and is gone after 21 in all,
        // so removal falls between those two checks.
        game.act("tick 10");
        assertTrue(level.m_8055_(at).m_60713_(GaldeTra.RASHOMON_GATE.get()));
        game.act("tick 11");
        assertTrue(level.m_8055_(at).m_60795_());
    }

    @Test
    void noJutsuBlockIsPlacedWhereSomeoneStands() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        BlockPos feet = game.player().m_20183_();
        assertFalse(TemporaryJutsuBlocks.place(game.level(), feet, GaldeTra.RASHOMON_GATE.get().m_49966_(), 20));
        // A refused placement leaves the block as it was, here air.
        assertTrue(game.level().m_8055_(feet).m_60795_());
    }
}
