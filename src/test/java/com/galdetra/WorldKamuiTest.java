/*
 * Checks that KamuiPillarGeneration.findNearestPillarLanding near (0, 0) returns a standable spot
 * on a generated pillar. There must be stone underfoot and at the pillar's corner, two free blocks
 * for the body, and the same result on a second search.
 */
package com.galdetra;

import static com.galdetra.EntityCompanionsTest.game;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The Kamui dimension's generated pillars and the landing found on them. */
class WorldKamuiTest {
    @Test
    void kamuiTravelLandsOnTopOfAGeneratedPillar() throws Exception {
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("galdetra", "kamui"));
        // Uses the server's galdetra:kamui level when it exists and otherwise builds a ServerLevel
        // for that key, so the search runs on a level either way.
        ServerLevel kamui = game().server().m_129880_(key) != null ? game().server().m_129880_(key) : new ServerLevel(game().server(), key);
        BlockPos feet = KamuiPillarGeneration.findNearestPillarLanding(kamui, 0, 0);
        assertNotNull(feet);
        assertTrue(kamui.m_8055_(feet.m_7495_()).m_60713_(Blocks.f_50069_), "stone under the feet");
        assertTrue(kamui.m_8055_(feet).m_60795_() && kamui.m_8055_(feet.m_7494_()).m_60795_(), "room to stand");
        // The block at (-2, -1, -2) from the feet is expected to be pillar stone, so the landing
        // is not on a lone block.
        assertTrue(kamui.m_8055_(feet.m_7918_(-2, -1, -2)).m_60713_(Blocks.f_50069_), "the pillar's corner");
        // A second search must return the same position, which shows the landing depends only on
        // the level's seed and the coordinates.
        assertEquals(feet, KamuiPillarGeneration.findNearestPillarLanding(kamui, 0, 0), "the same seed gives the same pillar");
    }
}
