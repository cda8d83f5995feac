/*
 * Tests PlayerAging. Experience changes posted as Forge PlayerXpEvent.XpChange events add age XP,
 * which sets an age reported by /shinobiage and a Pehkui model-height scale. Each finally block
 * removes the galdetra:age_xp tag and reapplies aging so the player returns to base size.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import org.junit.jupiter.api.Test;
import virtuoel.pehkui.api.ScaleTypes;

class SystemProgressionTest {
    private static void earn(ServerPlayer player, int amount) {
        // Posts straight to the Forge event bus, so listeners see the change with no other game
        // step.
        MinecraftForge.EVENT_BUS.post(new PlayerXpEvent.XpChange(player, amount));
    }

    @Test
    void earnedExperienceAgesAndGrowsThePlayer() throws Exception {
        ServerPlayer player = Systems.game().player();
        float before = ScaleTypes.MODEL_HEIGHT.getScaleData(player).getTargetScale();
        try {
            // Half the adult XP reads as age 15 and gives a taller target scale than before.
            earn(player, Config.playerAdultXp / 2);
            List<String> said = Systems.game().act("/shinobiage");
            assertTrue(said.get(0).startsWith("Age: 15 | Earned XP: " + Config.playerAdultXp / 2 + " | "), said::toString);
            assertTrue(ScaleTypes.MODEL_HEIGHT.getScaleData(player).getTargetScale() > before);
        } finally {
            player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128473_("galdetra:age_xp");
            PlayerAging.apply(player, true);
        }
    }

    @Test
    void losingExperienceNeverShrinksAndGrowthStopsAtAdult() throws Exception {
        ServerPlayer player = Systems.game().player();
        try {
            // Ten times the adult amount followed by a loss of one adult amount still reads as age
            // 18 and scale 1: losses never shrink the player and growth stops at adult.
            earn(player, 10 * Config.playerAdultXp);
            earn(player, -Config.playerAdultXp);
            assertEquals(18, PlayerAging.age(player));
            assertEquals(1F, ScaleTypes.MODEL_HEIGHT.getScaleData(player).getTargetScale(), 1e-6);
        } finally {
            player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128473_("galdetra:age_xp");
            PlayerAging.apply(player, true);
        }
    }
}
