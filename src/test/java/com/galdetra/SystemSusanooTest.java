/*
 * Tests how bought Susanoo stages reach the mangekyo powers and what the stage menu sells. The
 * powers are built from JSON whose stage abilities unlock only through an experience-level
 * purchase condition. The first test writes a purchased-stages bitmask into the player's persisted
 * data and expects the shared stage to unlock in both eyes while the later stage stays locked. The
 * second test calls SusanooUnlocks.canPurchaseFromMenu directly with masks and levels.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.threetag.palladium.power.IPowerHolder;
import org.junit.jupiter.api.Test;

class SystemSusanooTest {
    /**
     * Builds one entry of a power's abilities object: a palladium:dummy whose only unlocking
     * condition is experience_level_buyable at the given level cost, so ("full_susanoo", 20) is a
     * stage sold for 20 levels.
     */
    private static String buyable(String id, int levels) {
        return "\"" + id + "\":{\"type\":\"palladium:dummy\",\"conditions\":{\"unlocking\":[{\"type\":\"palladium:experience_level_buyable\",\"xp_level\":" + levels + "}]}}";
    }

    @Test
    void aBoughtStageUnlocksInEveryEyeOnTheNextTick() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder itachi = Systems.grantJson("itachi_mangekyo_sharingan", "chakra", 100,
                buyable("skeletal_susanoo", 10) + "," + buyable("full_susanoo", 20));
        IPowerHolder sasuke = Systems.grantJson("sasuke_mangekyo_sharingan", "chakra", 100, buyable("skeletal_susanoo", 10));
        try {
            // 1 << 2 sets only bit 2 (value 4), which the assertions below tie to
            // skeletal_susanoo, the stage both eyes define; full_susanoo's bit stays clear, so it
            // must stay locked.
            player.getPersistentData().m_128469_("PlayerPersisted").m_128405_("galdetra:susanoo_purchased_stages", 1 << 2);
            Systems.game().act("tick 2");
            assertTrue(itachi.getAbilities().get("skeletal_susanoo").isUnlocked());
            assertTrue(sasuke.getAbilities().get("skeletal_susanoo").isUnlocked());
            assertFalse(itachi.getAbilities().get("full_susanoo").isUnlocked());
        } finally {
            player.getPersistentData().m_128469_("PlayerPersisted").m_128473_("galdetra:susanoo_purchased_stages");
            Systems.revoke("itachi_mangekyo_sharingan");
            Systems.revoke("sasuke_mangekyo_sharingan");
        }
    }

    @Test
    void theMenuSellsStagesInOrderForTheirLevels() throws Exception {
        IPowerHolder itachi = Systems.grantJson("itachi_mangekyo_sharingan", "chakra", 100,
                buyable("skeletal_susanoo", 10) + "," + buyable("full_susanoo", 20));
        try {
            var full = itachi.getAbilities().get("full_susanoo").getConfiguration();
            // With only bit 1 set, the full stage is refused even at 99 levels because bit 2, the
            // stage before it, is missing. With bits 1 and 2 set it costs 20, so 19 fails and 20
            // passes. Once bit 3 is also set it is refused again.
            assertFalse(SusanooUnlocks.canPurchaseFromMenu(full, 0b00010, 99));
            assertFalse(SusanooUnlocks.canPurchaseFromMenu(full, 0b00110, 19));
            assertTrue(SusanooUnlocks.canPurchaseFromMenu(full, 0b00110, 20));
            assertFalse(SusanooUnlocks.canPurchaseFromMenu(full, 0b01110, 99));
        } finally {
            Systems.revoke("itachi_mangekyo_sharingan");
        }
    }
}
