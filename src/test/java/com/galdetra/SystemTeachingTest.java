package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class SystemTeachingTest {
    /** Right-clicks the teacher and tells whether the training menu opened (closing it again). */
    private static boolean opensLessons(ServerPlayer player, LivingEntity teacher) {
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, teacher));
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
            assertTrue(opensLessons(player, kakashi));
        } finally {
            player.m_6915_();
            kakashi.m_146870_();
        }
    }

    @Test
    void sneakingOrHoldingAnItemLetsTheClickPassAndAHostileOneTeachesNothing() throws Exception {
        ServerPlayer player = Systems.game().player();
        LivingEntity kakashi = Systems.summon("galdetra:kakashi", 3);
        LivingEntity assassin = Systems.summon("galdetra:earth_melee_assassin", -3);
        try {
            player.m_150109_().m_6211_();
            player.m_20260_(true);
            assertFalse(opensLessons(player, kakashi));
            player.m_20260_(false);
            player.m_150109_().f_35977_ = 0;
            Systems.game().act("give galdetra:fire_release_scroll");
            assertFalse(opensLessons(player, kakashi));
            player.m_150109_().m_6211_();
            assertFalse(opensLessons(player, assassin));
        } finally {
            player.m_20260_(false);
            player.m_150109_().m_6211_();
            player.m_6915_();
            kakashi.m_146870_();
            assassin.m_146870_();
        }
    }
}
