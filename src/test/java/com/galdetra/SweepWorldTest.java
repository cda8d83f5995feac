/*
 * Checks data the mod loads on the server, in the game EntityCompanionsTest holds. The Ryuchi
 * repair command must paint the cave biome under a roofed player. Gamamaru sages must be recorded
 * as throne structures when they join and keep their last spot as a route when unloaded. The green
 * Rinnegan plains and a release creative tab are also checked.
 */
package com.galdetra;

import static com.galdetra.EntityCompanionsTest.game;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Data the server loads from the mod: the Ryuchi biome a repair paints, the sage throne structures, the release tabs' tags. */
class SweepWorldTest {
    @Test
    void ryuchiRepairPaintsTheCaveBiomeUnderARoof() throws Exception {
        // A block three above the player's feet gives the repair its roof; the finally block
        // overwrites it again, whatever the outcome.
        BlockPos roof = game().player().m_20183_().m_6630_(3);
        game().level().m_7731_(roof, Blocks.f_50069_.m_49966_(), 3);
        try {
            List<String> answer = game().act("/ryuchi repair");
            assertTrue(answer.stream().anyMatch(line -> line.startsWith("Repaired underground Ryuchi biome in ")), answer::toString);
            // The repair must have painted 0,-12,0, the chamber under the player, with the Ryuchi
            // cave biome key.
            assertTrue(game().level().m_204166_(new BlockPos(0, -12, 0)).m_203565_(RyuchiCaveBiome.KEY), "the chamber under the player");
        } finally {
            game().level().m_7731_(roof, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aToadSageWithAThroneHasItRecordedAsAStructureWhenHeJoins() throws Exception {
        GamamaruEntity sage = GaldeTra.GAMAMARU.get().m_20615_(game().level());
        BlockPos feet = new BlockPos(40, 0, 40);
        sage.m_7678_(40.5, 0, 40.5, 0, 0);
        // The throne is stored as the feet position packed into a long plus the dimension id; a
        // tick after joining, the structure list must hold that same 40,0,40.
        sage.getPersistentData().m_128356_("SageThrone", feet.m_121878_());
        sage.getPersistentData().m_128359_("SageThroneDimension", "minecraft:overworld");
        game().level().m_7967_(sage);
        game().act("tick 1");
        assertTrue(SageThroneStructures.get(game().level()).locations(false).contains(feet));
        sage.m_146870_();
    }

    @Test
    void aToadSageWhoseChunkUnloadsKeepsHisLastSpotAsHisRoute() throws Exception {
        ServerLevel level = game().level();
        GamamaruEntity sage = GaldeTra.GAMAMARU.get().m_20615_(level);
        sage.m_7678_(40.5, 0, 40.5, 0, 0);
        level.m_7967_(sage);
        game().act("tick 1");
        // Moved to 50.5,0,50.5 and then removed as unloaded with his chunk, the sage must be found
        // at block 50,0,50, not at his spawn of 40,0,40.
        sage.m_6034_(50.5, 0, 50.5);
        sage.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        game().act("tick 1");
        assertEquals(new BlockPos(50, 0, 50), SageLocations.get(level).find(sage.m_20148_()).pos());
    }

    @Test
    void theGreenRinneganPlainsKeepTheFlatHorizonOfTheirFlatGenerator() throws Exception {
        // The green Rinnegan plains level must answer true here, the flat-horizon check the test
        // name describes.
        assertTrue(game().server().m_129880_(SasukeRinneganEvents.GREEN_RINNEGAN_PLAINS).m_8584_());
    }

    @Test
    void aReleaseTabHoldsTheScrollItsTagNames() throws Exception {
        // Called only so the shared game is up before the tab registry entries are read.
        game();
        CreativeModeTab tab = GaldeTra.CREATIVE_MODE_TABS.getEntries().stream()
                .filter(entry -> entry.getId().m_135815_().equals("water_release")).findFirst().orElseThrow().get();
        // Builds the tab's display items, which the assertion then searches for the water release
        // scroll.
        tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(false));
        assertTrue(tab.m_260957_().stream().anyMatch(stack -> ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString().equals("galdetra:water_release_scroll")),
                () -> tab.m_260957_().toString());
    }
}
