/*
 * Tests FROZEN_CAPTURING_FIELD through the shared game, covering a cast on an aimed target and the
 * rules that refuse a cast. The cooldown is a game-time stamp kept in the player's persistent data
 * under COOLDOWN. The tests both write that stamp directly and read it back, and each finally
 * block clears it and revokes the power.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.energybar.EnergyBar;
import org.junit.jupiter.api.Test;

class SystemExpansionTest {
    /**
     * Holds the game time at which the jutsu may be cast again.
     */
    private static final String COOLDOWN = "galdetra:fifty_cooldown_frozen_capturing_field";

    @Test
    void aTableJutsuHoldsTheAimedEnemyThenChargesAndCoolsDown() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder chakra = Systems.grant("chakra", 1000, "action", "frozen_capturing_field");
        LivingEntity target = Systems.summon("galdetra:shinobi", 2);
        ((net.minecraft.world.entity.Mob) target).m_21557_(true); // stays in the caster's aim while his hand signs are formed
        try {
            Systems.press(chakra, "frozen_capturing_field");
            Systems.game().act("tick 2");
            // After two ticks the held target reports 120 from this query.
            assertEquals(120, target.m_146891_());
            assertEquals(1000 - FiftyJutsu.FROZEN_CAPTURING_FIELD.cost, chakra.getEnergyBars().get("chakra").get());
            // The stored stamp should equal the current time plus the cooldown; the delta of 1
            // allows for a tick boundary between the cast and this check.
            assertEquals(Systems.game().level().m_46467_() + FiftyJutsu.FROZEN_CAPTURING_FIELD.cooldown, player.getPersistentData().m_128454_(COOLDOWN), 1);
        } finally {
            target.m_146870_();
            player.getPersistentData().m_128473_(COOLDOWN);
            Systems.revoke("chakra");
        }
    }

    @Test
    void aCoolingOrUnaffordableJutsuFailsWithoutCostButAMissStillCosts() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder chakra = Systems.grant("chakra", 1000, "action", "frozen_capturing_field");
        EnergyBar bar = chakra.getEnergyBars().get("chakra");
        try {
            // A stamp 100 ticks in the future makes the first press fail with the cooling-down
            // message.
            player.getPersistentData().m_128356_(COOLDOWN, Systems.game().level().m_46467_() + 100);
            Systems.press(chakra, "frozen_capturing_field");
            assertTrue(Systems.game().act("tick 1").contains("[action bar] This technique is still cooling down."));
            player.getPersistentData().m_128473_(COOLDOWN);
            // Removing the stamp and running an idle tick frees the jutsu for the next press.
            Systems.game().act("tick 1");
            // 109 is one below the 110 cost, so the press is refused and the bar is untouched.
            bar.set(109);
            Systems.press(chakra, "frozen_capturing_field");
            assertTrue(Systems.game().act("tick 1").contains("[action bar] Not enough chakra (110 required)."));
            assertEquals(109, bar.get());
            Systems.game().act("tick 1");
            bar.set(1000);
            // No target is placed here, so this cast misses, yet the bar still drops by 110, from
            // 1000 to 890.
            Systems.press(chakra, "frozen_capturing_field");
            Systems.game().act("tick 1");
            assertEquals(1000 - 110, bar.get());
        } finally {
            player.getPersistentData().m_128473_(COOLDOWN);
            Systems.revoke("chakra");
        }
    }
}
