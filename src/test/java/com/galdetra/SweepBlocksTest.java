/*
 * Places each of the mod's two fire blocks at a summoned mob's feet and checks what one server
 * tick in it does. Amaterasu fire must set the mob's persistent burning flag. Dragon blaze fire
 * must set it alight and lower its health. Each test's finally block overwrites the fire block and
 * discards the mob, so neither outlasts the test even when an assertion fails.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;

class SweepBlocksTest {
    @Test
    void aMobStandingInAmaterasuFireCatchesItsBurn() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        game.act("summon galdetra:naruto");
        // Picks the first Mob in the player's bounding box inflated by 8 blocks each way, which is
        // expected to be the one just summoned.
        Mob naruto = game.level().m_6443_(Mob.class, game.player().m_20191_().m_82400_(8), e -> true).get(0);
        try {
            // One tick with no fire first, so the false flag shows the burn comes from the block
            // placed next.
            game.act("tick 1");
            assertFalse(naruto.getPersistentData().m_128471_("galdetra:amaterasu_burning"));
            // Flag 3 on setting the block both notifies neighbours and sends the change to
            // clients, as for an ordinary placement.
            game.level().m_7731_(naruto.m_20183_(), GaldeTra.AMATERASU_FIRE.get().m_49966_(), 3);
            game.act("tick 1");
            assertTrue(naruto.getPersistentData().m_128471_("galdetra:amaterasu_burning"));
        } finally {
            game.level().m_7731_(naruto.m_20183_(), Blocks.f_50016_.m_49966_(), 3);
            naruto.m_146870_();
            game.act("tick 1");
        }
    }

    @Test
    void dragonBlazeFireSetsAlightAndBurnsWhoStandsInIt() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        game.act("summon galdetra:naruto");
        Mob naruto = game.level().m_6443_(Mob.class, game.player().m_20191_().m_82400_(8), e -> true).get(0);
        try {
            game.act("tick 1");
            float health = naruto.m_21223_();
            game.level().m_7731_(naruto.m_20183_(), GaldeTra.DRAGON_BLAZE_FIRE.get().m_49966_(), 3);
            game.act("tick 1");
            assertTrue(naruto.m_6060_());
            assertTrue(naruto.m_21223_() < health, "health " + naruto.m_21223_() + " of " + health);
        } finally {
            game.level().m_7731_(naruto.m_20183_(), Blocks.f_50016_.m_49966_(), 3);
            naruto.m_146870_();
            game.act("tick 1");
        }
    }
}
