/*
 * Checks when right-clicking an NPC opens the training menu. The opensLessons helper interacts
 * with the nearest entity, records whether the open screen is a TrainingMenu and closes it again.
 * The tests vary the conditions: an empty-handed click on a friendly teacher, a sneaking click, a
 * click with an item in hand, and a click on a hostile entity. A final test checks the exact
 * English refusal Hiruzen gives when the player has no emeralds.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

class SystemTeachingTest {
    /** Right-clicks the nearest entity, the teacher, and tells whether the training menu opened (closing it again). */
    private static boolean opensLessons(ServerPlayer player) throws Exception {
        Systems.game().act("interact");
        // Only a TrainingMenu counts, so the player's default screen or any other screen that
        // happens to be open reads as not opened.
        boolean opened = player.f_36096_ instanceof NpcTraining.TrainingMenu;
        player.m_6915_();
        return opened;
    }

    @Test
    void rightClickingAFriendlyTeacherOpensTheTrainingMenu() throws Exception {
        ServerPlayer player = Systems.game().player();
        LivingEntity kakashi = Systems.summon("galdetra:kakashi", 3);
        try {
            player.m_150109_().m_6211_();
            assertTrue(opensLessons(player));
        } finally {
            player.m_6915_();
            kakashi.m_146870_();
        }
    }

    @Test
    void sneakingOrHoldingAnItemLetsTheClickPassAndAHostileOneTeachesNothing() throws Exception {
        ServerPlayer player = Systems.game().player();
        LivingEntity kakashi = Systems.summon("galdetra:kakashi", 3);
        LivingEntity assassin = Systems.summon("galdetra:earth_melee_assassin", -5);
        try {
            player.m_150109_().m_6211_();
            Systems.game().act("sneak on");
            // Sneaking alone must let the click pass without opening lessons.
            assertFalse(opensLessons(player));
            Systems.game().act("sneak off");
            Systems.game().act("select 0");
            Systems.game().act("give galdetra:fire_release_scroll");
            // With slot 0 selected and a scroll given, the click now has an item in hand, and it
            // must again pass without opening the menu.
            assertFalse(opensLessons(player));
            player.m_150109_().m_6211_();
            kakashi.m_146870_();
            // With the teacher gone, the nearest entity is the assassin summoned at dz -5, behind
            // the player, and a hostile entity must open nothing.
            assertFalse(opensLessons(player));
        } finally {
            player.m_20260_(false);
            player.m_150109_().m_6211_();
            player.m_6915_();
            kakashi.m_146870_();
            assassin.m_146870_();
        }
    }

    @Test
    void hiruzenRefusesHisStaffInEnglishToAPlayerWithoutEmeralds() throws Exception {
        ServerPlayer player = Systems.game().player();
        LivingEntity hiruzen = Systems.summon("galdetra:hiruzen", 3);
        try {
            player.m_150109_().m_6211_();
            Systems.game().act("interact");
            // act returns the messages produced by the step it runs, so equality with a
            // one-element list also proves that no second message was sent.
            assertEquals(List.of("You need 64 emeralds to buy the Adamantine Staff."), Systems.game().act("click 24"));
        } finally {
            player.m_6915_();
            hiruzen.m_146870_();
        }
    }
}
