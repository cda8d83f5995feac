/*
 * Summons NPCs near and far from the player and reads the packet lines the loader prints to check
 * that only the near one sends its "Visual" packet to the client. The game is the one
 * EntityCompanionsTest holds, and it is reset after each test.
 */
package com.galdetra;

import static com.galdetra.EntityCompanionsTest.game;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Entity jobs that rest on the host's handling of entities around the player. */
class SweepEntitiesTest {
    @AfterEach
    void undo() throws Exception { EntityCompanionsTest.reset(game()); }

    /**
     * A plain substring test: any line reporting packets to the client that contains the message
     * name counts.
     */
    private static boolean sent(List<String> said, String message) {
        return said.stream().anyMatch(line -> line.startsWith("(packets to the client") && line.contains(message));
    }

    @Test
    void anNpcInTrackingRangeSendsItsWingsToThePlayersClient() throws Exception {
        List<String> near = game().act("summon galdetra:naruto");
        assertTrue(sent(near, "Visual"), near.toString());
        List<String> far = game().act("summon galdetra:naruto 400 0 0");
        assertFalse(sent(far, "Visual"), far.toString());
    }
}
