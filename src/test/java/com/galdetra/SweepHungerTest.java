/*
 * Steps a dedicated-server player through hunger. Ramen cannot be used while food is still full.
 * Once the test zeroes this food value and drops health to 10, 81 ticks of regeneration must cost
 * one food point and heal. After that the ramen can be eaten.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;

/** Hunger: natural regeneration exhausts a hurt player until his food drops, and then food can be eaten. */
class SweepHungerTest {
    @Test
    void healingSpendsFoodAndAHungryPlayerEatsIchirakuRamen() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        ServerPlayer player = game.player();
        FoodData food = player.m_36324_();
        game.act("give galdetra:ichiraku_ramen");
        game.act("select 1");
        // Only the first output line starting with "(", the use result, is compared, and it must
        // be FAIL.
        assertEquals(List.of("(FAIL)"), game.act("use").stream().filter(s -> s.startsWith("(")).toList().subList(0, 1));
        food.m_38717_(0.0F);
        player.m_21153_(10.0F);
        // 81 ticks are expected to spend exactly one food point, leaving 19, while health climbs
        // above 10.
        game.act("tick 81");
        assertEquals(19, food.m_38702_());
        assertTrue(player.m_21223_() > 10.0F);
        game.act("use");
        // 32 ticks after use starts are expected to finish eating and bring food back to 20.
        game.act("tick 32");
        assertEquals(20, food.m_38702_());
        assertTrue(player.m_21205_().m_150930_(net.minecraft.world.item.Items.f_42399_), player.m_21205_()::toString);
    }
}
