/*
 * Tests JutsuMastery, which counts uses per power and jutsu in the player's persisted mastery tag
 * and turns each fiftieth use into a tier that lowers cost and raises strength. It also tests
 * JutsuCooldowns.snapshot, which feeds the HUD. Entries are keyed galdetra:<power>/<jutsu>, and
 * progress exposes that tag so finally blocks can remove them.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;
import org.junit.jupiter.api.Test;

class SystemMasteryTest {
    /**
     * Returns the tag that holds the mastery entries, nested under PlayerPersisted.
     */
    private static CompoundTag progress(ServerPlayer player) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("galdetra:jutsu_mastery");
    }

    @Test
    void chakraDisruptionSpendsTheReserveHurtsAnEnemyCountsAUseAndIsShown() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder chakra = Systems.grant("chakra", 1000, "action", "chakra_disruption");
        LivingEntity zombie = Systems.summon("galdetra:shinobi", 2);
        try {
            float health = zombie.m_21223_();
            Systems.press(chakra, "chakra_disruption");
            String sent = Systems.game().act("tick 1").toString();
            // The text sent on the cast tick must include Cue=1.
            assertTrue(sent.contains("Cue=1"), sent);
            assertTrue(zombie.m_21223_() < health, () -> zombie.m_21223_() + " of " + health);
            // Disruption spends nearly the whole reserve, leaving under 10 of the 1000.
            assertTrue(chakra.getEnergyBars().get("chakra").get() < 10, () -> "chakra left " + chakra.getEnergyBars().get("chakra").get());
            assertEquals(1, JutsuMastery.uses(player, "chakra", "chakra_disruption"));
        } finally {
            zombie.m_146870_();
            progress(player).m_128473_("galdetra:chakra/chakra_disruption");
            Systems.revoke("chakra");
        }
    }

    @Test
    void everyFiftiethUseIsATierThatCutsTheCostAndStrengthensUpToTheCap() throws Exception {
        ServerPlayer player = Systems.game().player();
        try {
            // At 49 uses there is no tier, and cost returns 75. The fiftieth use reaches tier 1,
            // which drops the cost to 68 and raises a strength of 20 to 22.
            JutsuMastery.importProgress(player, "chakra", "fireball_jutsu", 49);
            assertEquals(75, JutsuMastery.cost(player, "chakra", "fireball_jutsu", 50));
            JutsuMastery.performed(player, NormalChakra.POWER, "fireball_jutsu");
            assertEquals(1, JutsuMastery.tier(player, "galdetra:chakra", "fireball_jutsu"));
            assertEquals(68, JutsuMastery.cost(player, "chakra", "fireball_jutsu", 50));
            assertEquals(22F, JutsuMastery.strength(player, "chakra", "fireball_jutsu", 20F), 1e-4);
            // Importing 10 does not lower an existing count; it stays at 50.
            JutsuMastery.importProgress(player, "chakra", "fireball_jutsu", 10);
            assertEquals(50, JutsuMastery.uses(player, "chakra", "fireball_jutsu"));
            // Importing 500 and then one more use still ends at MAX_USES, where the cost is 53.
            JutsuMastery.importProgress(player, "chakra", "fireball_jutsu", 500);
            JutsuMastery.performed(player, NormalChakra.POWER, "fireball_jutsu");
            assertEquals(JutsuMastery.MAX_USES, JutsuMastery.uses(player, "chakra", "fireball_jutsu"));
            assertEquals(53, JutsuMastery.cost(player, "chakra", "fireball_jutsu", 50));
            // For a power outside galdetra the passed 40 comes back unchanged.
            assertEquals(40, JutsuMastery.cost(player, "palladium:other", "fireball_jutsu", 40));
        } finally {
            progress(player).m_128473_("galdetra:chakra/fireball_jutsu");
        }
    }

    @Test
    void onlyAGaldetraPowerTrains() throws Exception {
        ServerPlayer player = Systems.game().player();
        // A power in the palladium namespace records no use.
        JutsuMastery.performed(player, new ResourceLocation("palladium", "chakra"), "some_jutsu");
        assertEquals(0, JutsuMastery.uses(player, "palladium:chakra", "some_jutsu"));
    }

    @Test
    void theHudGetsWhatIsLeftOfEachRunningCooldownByJutsu() {
        CompoundTag data = new CompoundTag();
        data.m_128356_("galdetra:fire_cooldown_fireball_jutsu", 1100);
        data.m_128356_("galdetra:fifty_cooldown_fireball_jutsu", 1030);
        data.m_128356_("galdetra:water_cooldown_water_prison", 900);
        data.m_128356_("galdetra:shinobi_expansion_ready_temporary_paralysis", 1040);
        // At game time 1000, the fire stamp 1100 leaves 100 and wins over the 30 left by the fifty
        // stamp for the same jutsu. The ready stamp 1040 leaves 40, and the water stamp 900 has
        // passed, so it is absent.
        CompoundTag timers = JutsuCooldowns.snapshot(data, 1000, 0);
        assertEquals(100, timers.m_128451_("fireball_jutsu"));
        assertEquals(40, timers.m_128451_("temporary_paralysis"));
        assertFalse(timers.m_128441_("water_prison"));
    }
}
