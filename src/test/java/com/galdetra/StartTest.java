/*
 * Boots the loader as a dedicated server, then checks that the mod reports it started and that
 * /shinobiage gives a new player age 12 with no earned XP.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void theLoaderStartsTheModAndAFreshPlayerGetsHisAge() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        // The first summary line must name the mod; the supplier prints the whole summary only
        // when the check fails.
        assertTrue(game.summary().get(0).startsWith("Started galdetra: "), game.summary()::toString);
        List<String> answer = game.act("/shinobiage");
        assertTrue(answer.stream().anyMatch(line -> line.startsWith("Age: 12 | Earned XP: 0 | ")), answer::toString);
    }
}
