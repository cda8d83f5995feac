/*
 * Casts the sharingan genjutsu once at a summoned assassin and checks both its outcome and its
 * bookkeeping. After one tick the target must carry all three effects asserted, and the player's
 * mastery count for sharingan/genjutsu must be exactly 1. The finally block removes the assassin,
 * deletes that mastery entry and revokes the power, so a rerun again starts from zero uses.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;
import org.junit.jupiter.api.Test;

class SystemSharinganTest {
    @Test
    void aGenjutsuCastAlongTheGazeSlowsConfusesAndBlindsItsTarget() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder sharingan = Systems.grant("sharingan", 100, "action", "genjutsu");
        LivingEntity assassin = Systems.summon("galdetra:earth_melee_assassin", 4);
        try {
            Systems.press(sharingan, "genjutsu");
            // Systems.press has already waited out any hand signs but their last tick, so this
            // single tick is the one that fires the cast.
            Systems.game().act("tick 1");
            assertTrue(assassin.m_21023_(MobEffects.f_19597_));
            assertTrue(assassin.m_21023_(MobEffects.f_19604_));
            assertTrue(assassin.m_21023_(MobEffects.f_19610_));
            assertEquals(1, JutsuMastery.uses(player, "sharingan", "genjutsu"));
        } finally {
            assassin.m_146870_();
            player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("galdetra:jutsu_mastery").m_128473_("galdetra:sharingan/genjutsu");
            Systems.revoke("sharingan");
        }
    }
}
