/*
 * Grants the byakugan power through Systems with its rotation ability, first as a toggle and then
 * as an action. Pressing the toggle must damage an assassin summoned at 2 within four ticks and
 * set the caster's kaiten_visible flag. Three action casts must add exactly three to the
 * rotation's mastery use count. Each test revokes the power in finally.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;
import org.junit.jupiter.api.Test;

class SystemByakuganTest {
    @Test
    void theRotationStrikesEnemiesAroundTheCaster() throws Exception {
        ServerPlayer player = Systems.game().player();
        // Granted as a toggle, the rotation stays on after this press, so the finally block
        // presses it again to switch it off before revoking.
        IPowerHolder byakugan = Systems.grant("byakugan", 100, "toggle", "eight_trigrams_rotation");
        LivingEntity assassin = Systems.summon("galdetra:earth_melee_assassin", 2);
        try {
            float health = assassin.m_21223_();
            Systems.press(byakugan, "eight_trigrams_rotation");
            Systems.game().act("tick 4");
            assertTrue(assassin.m_21223_() < health, () -> assassin.m_21223_() + " of " + health);
            assertTrue(player.getPersistentData().m_128471_("galdetra:kaiten_visible"));
        } finally {
            Systems.press(byakugan, "eight_trigrams_rotation");
            assassin.m_146870_();
            Systems.revoke("byakugan");
        }
    }

    @Test
    void eachRotationCountsTowardsTheRotationsMastery() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder byakugan = Systems.grant("byakugan", 100, "action", "eight_trigrams_rotation");
        int before = JutsuMastery.uses(player, "byakugan", "eight_trigrams_rotation");
        try {
            // Each press is followed by five ticks; the count must grow by one per press, so a
            // count of 4 before three casts must end at 7.
            for (int cast = 0; cast < 3; cast++) {
                Systems.press(byakugan, "eight_trigrams_rotation");
                Systems.game().act("tick 5");
            }
            assertEquals(before + 3, JutsuMastery.uses(player, "byakugan", "eight_trigrams_rotation"));
        } finally {
            Systems.revoke("byakugan");
        }
    }
}
