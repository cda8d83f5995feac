/*
 * Tests scrolls that teach jutsu: the player holds a scroll in hotbar slot 0 and uses it through
 * the shared game. A scroll matching a buyable ability marks it bought at once, unlocks it on the
 * next tick and consumes one scroll. A scroll for a jutsu the granted power lacks is refused with
 * a message and kept.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.IPowerHolder;
import org.junit.jupiter.api.Test;

class SystemLearningTest {
    /**
     * Ability JSON whose unlocking depends on a level-1 experience buyable, so the ability starts
     * locked until it is bought.
     */
    private static final String BUYABLE = "{\"type\":\"palladium:dummy\",\"conditions\":{\"unlocking\":[{\"type\":\"palladium:experience_level_buyable\",\"xp_level\":1}]}}";

    @Test
    void readingAReleaseScrollLearnsTheReleaseAndUsesTheScrollUp() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder chakra = Systems.grantJson("chakra", "chakra", 100, "\"dust_release\":" + BUYABLE);
        try {
            // Empties the inventory so the held stack holds only the scrolls given here.
            player.m_150109_().m_6211_();
            Systems.game().act("select 0");
            Systems.game().act("give galdetra:dust_release_scroll 2");
            List<String> said = Systems.game().act("use");
            // Bought is set straight after use, one of the two scrolls is gone, but isUnlocked
            // only turns true after a tick.
            assertTrue(chakra.getAbilities().get("dust_release").getProperty(BuyableCondition.BOUGHT), said::toString);
            assertEquals(1, player.m_21205_().m_41613_());
            Systems.game().act("tick 1");
            assertTrue(chakra.getAbilities().get("dust_release").isUnlocked());
            // Using the remaining scroll leaves the count at 1 because the jutsu is already
            // learned.
            Systems.game().act("use");
            assertEquals(1, player.m_21205_().m_41613_());
        } finally {
            player.m_150109_().m_6211_();
            Systems.revoke("chakra");
        }
    }

    @Test
    void aScrollWhoseJutsuThePowerLacksStaysUnread() throws Exception {
        ServerPlayer player = Systems.game().player();
        // This power grants only fireball_jutsu, so a water release scroll has nothing to teach.
        Systems.grant("chakra", 100, "action", "fireball_jutsu");
        try {
            player.m_150109_().m_6211_();
            Systems.game().act("select 0");
            Systems.game().act("give galdetra:water_release_scroll");
            List<String> said = Systems.game().act("use");
            assertTrue(said.contains("You have no chakra that can learn this jutsu."), said::toString);
            assertEquals(1, player.m_21205_().m_41613_());
        } finally {
            player.m_150109_().m_6211_();
            Systems.revoke("chakra");
        }
    }
}
