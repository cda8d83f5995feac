/*
 * Drives the Heaven cursed seal through the key of a granted chakra power. Each press is followed
 * by a tick that applies it, and CursedSealHeaven.stage reads the resulting level. The first test
 * steps from off to stage 1 (spending 100 of 1000 chakra), then to stage 2, then back to 0. The
 * second test checks the 100-chakra start cost and the upkeep ending.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.energybar.EnergyBar;
import org.junit.jupiter.api.Test;

class SystemTransformationTest {
    @Test
    void theHeavenSealKeyStepsThroughItsStagesForChakraAndThenTurnsOff() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder chakra = Systems.grant("chakra", 1000, "action", CursedSealHeaven.ABILITY);
        EnergyBar bar = chakra.getEnergyBars().get("chakra");
        try {
            Systems.press(chakra, CursedSealHeaven.ABILITY);
            Systems.game().act("tick 1");
            assertEquals(1, CursedSealHeaven.stage(player));
            // Entering stage 1 costs exactly 100, so the full bar of 1000 reads 900 right after
            // the tick.
            assertEquals(1000 - 100, bar.get());
            // Ten ticks pass before the second press; the later presses are likewise separated by
            // a tick, so no two key presses land in the same tick.
            Systems.game().act("tick 10");
            Systems.press(chakra, CursedSealHeaven.ABILITY);
            Systems.game().act("tick 1");
            assertEquals(2, CursedSealHeaven.stage(player));
            Systems.game().act("tick 1");
            Systems.press(chakra, CursedSealHeaven.ABILITY);
            Systems.game().act("tick 1");
            assertEquals(0, CursedSealHeaven.stage(player));
        } finally {
            player.m_21195_(GaldeTra.CURSED_SEAL_HEAVEN.get());
            Systems.revoke("chakra");
        }
    }

    @Test
    void theSealNeedsChakraToStartAndEndsWhenItsUpkeepRunsOut() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder chakra = Systems.grant("chakra", 1000, "action", CursedSealHeaven.ABILITY);
        EnergyBar bar = chakra.getEnergyBars().get("chakra");
        try {
            // 99 is one short of the 100-chakra start cost, so the press must be refused with the
            // action-bar message and the stage must stay 0.
            bar.set(99);
            Systems.press(chakra, CursedSealHeaven.ABILITY);
            List<String> refused = Systems.game().act("tick 1");
            assertTrue(refused.contains("[action bar] Not enough chakra for the Cursed Seal (100 needed)."), refused::toString);
            assertEquals(0, CursedSealHeaven.stage(player));
            Systems.game().act("tick 1");
            // 110 covers the 100 needed to start and leaves 10, which the test expects the seal's
            // upkeep to use up within the following 20 ticks.
            bar.set(110);
            Systems.press(chakra, CursedSealHeaven.ABILITY);
            Systems.game().act("tick 1");
            assertEquals(1, CursedSealHeaven.stage(player));
            List<String> said = Systems.game().act("tick 20");
            assertEquals(0, CursedSealHeaven.stage(player), said::toString);
            // Ending for lack of chakra must both reset the stage and announce it, so both are
            // checked on the same tick batch.
            assertTrue(said.contains("[action bar] The Cursed Seal recedes, exhausted."), said::toString);
        } finally {
            player.m_21195_(GaldeTra.CURSED_SEAL_HEAVEN.get());
            Systems.revoke("chakra");
        }
    }
}
