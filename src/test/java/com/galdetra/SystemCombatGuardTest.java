/*
 * Switches the combat guard on through CombatGuardNetwork.request and hits the shared player with
 * an 8-point attack from an assassin. With the assassin summoned at 2, for a frontal hit, the
 * guard halves it to 4, and the player's own attack leaves the assassin's health unchanged. With
 * the assassin at -2, for a hit from behind, the full 8 lands, and with no renewed request the
 * guard is off after 16 ticks.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

class SystemCombatGuardTest {
    @Test
    void holdingGuardHalvesAFrontalHitAndBlocksTheGuardsOwnAttacks() throws Exception {
        ServerPlayer player = Systems.game().player();
        LivingEntity assassin = Systems.summon("galdetra:earth_melee_assassin", 2);
        try {
            player.m_150109_().m_6211_();
            CombatGuardNetwork.request(true);
            assertTrue(CombatGuard.active(player));
            // Zeroing this counter lets the hit below land at once, so the health change is that
            // hit alone.
            player.f_19802_ = 0;
            float health = player.m_21223_();
            player.m_6469_(player.m_269291_().m_269333_(assassin), 8F);
            assertEquals(health - 4F, player.m_21223_(), 1e-4);
            float theirs = assassin.m_21223_();
            Systems.game().act("attack");
            assertEquals(theirs, assassin.m_21223_());
        } finally {
            CombatGuardNetwork.request(false);
            assassin.m_146870_();
            player.m_21153_(player.m_21233_());
        }
    }

    @Test
    void theGuardLapsesWithoutRenewalAndNeverCoversTheBack() throws Exception {
        ServerPlayer player = Systems.game().player();
        LivingEntity assassin = Systems.summon("galdetra:earth_melee_assassin", -2);
        try {
            player.m_150109_().m_6211_();
            CombatGuardNetwork.request(true);
            player.f_19802_ = 0;
            float health = player.m_21223_();
            player.m_6469_(player.m_269291_().m_269333_(assassin), 8F);
            assertEquals(health - 8F, player.m_21223_(), 1e-4);
            // No new request is sent, and 16 ticks must be enough for the guard to lapse.
            Systems.game().act("tick 16");
            assertFalse(CombatGuard.active(player));
        } finally {
            CombatGuardNetwork.request(false);
            assassin.m_146870_();
            player.m_21153_(player.m_21233_());
        }
    }
}
