package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;
import org.junit.jupiter.api.Test;

class SystemRinneganTest {
    @Test
    void almightyPushThrowsEnemiesAwayPutsOutTheUserAndTrains() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder rinnegan = Systems.grant("rinnegan", 100, "action", "almighty_push");
        LivingEntity assassin = Systems.summon("galdetra:earth_melee_assassin", 2);
        try {
            player.m_20254_(5);
            Systems.press(rinnegan, "almighty_push");
            Systems.game().act("tick 1");
            assertTrue(assassin.m_20184_().f_82481_ > 1.0, () -> "motion " + assassin.m_20184_());
            assertEquals(0, player.m_20094_());
            assertEquals(1, JutsuMastery.uses(player, "rinnegan", "almighty_push"));
        } finally {
            assassin.m_146870_();
            player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("galdetra:jutsu_mastery").m_128473_("galdetra:rinnegan/almighty_push");
            Systems.revoke("rinnegan");
        }
    }
}
