/*
 * Tests field arts from the expansion jutsu set: camouflage, temporary paralysis and partial
 * expansion. Each one is pressed through the shared game and checked by the effect it leaves and
 * the chakra it takes. Costs are read from the ShinobiExpansionJutsu constants, so the assertions
 * follow any change to those constants. Cooldowns are stored in persistent data under
 * ShinobiExpansionEvents.READY plus the jutsu id, and the finally blocks remove the effects, that
 * key and the power.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;
import org.junit.jupiter.api.Test;

class SystemFieldArtsTest {
    @Test
    void camouflageHidesTheCasterForItsChakra() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder chakra = Systems.grant("chakra", 1000, "action", "hiding_with_camouflage");
        try {
            Systems.press(chakra, "hiding_with_camouflage");
            Systems.game().act("tick 1");
            // One tick after the press is enough for camouflage to apply.
            assertTrue(ShinobiFieldArts.camouflaged(player));
            assertEquals(1000 - ShinobiExpansionJutsu.HIDING_WITH_CAMOUFLAGE.cost, chakra.getEnergyBars().get("chakra").get());
        } finally {
            player.m_21195_(ShinobiFieldArts.CAMOUFLAGED.get());
            player.getPersistentData().m_128473_(ShinobiExpansionEvents.READY + "hiding_with_camouflage");
            Systems.revoke("chakra");
        }
    }

    @Test
    void aParalysisHoldsTheAimedEnemyUntilItIsHurtAndARestrainedCasterCannotCast() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder chakra = Systems.grant("chakra", 1000, "action", "temporary_paralysis", "hiding_with_camouflage");
        LivingEntity target = Systems.summon("galdetra:shinobi", 3);
        ((net.minecraft.world.entity.Mob) target).m_21557_(true); // stays in the caster's aim while his hand signs are formed
        try {
            Systems.press(chakra, "temporary_paralysis");
            // Two ticks let the hand signs finish and the paralysis land on the aimed target.
            Systems.game().act("tick 2");
            assertTrue(ShinobiFieldArts.restrained(target));
            // Any damage to the target must end the hold, and this is checked on the next tick.
            target.m_6469_(target.m_269291_().m_269264_(), 1F);
            Systems.game().act("tick 1");
            assertFalse(ShinobiFieldArts.restrained(target));
            // A 40-tick restraint on the player covers the caster's side: a camouflage press must
            // neither apply nor spend chakra, measured against the bar value taken just before.
            player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(ShinobiFieldArts.RESTRAINED.get(), 40));
            int before = chakra.getEnergyBars().get("chakra").get();
            Systems.press(chakra, "hiding_with_camouflage");
            Systems.game().act("tick 1");
            assertFalse(ShinobiFieldArts.camouflaged(player));
            assertEquals(before, chakra.getEnergyBars().get("chakra").get());
        } finally {
            target.m_146870_();
            player.m_21195_(ShinobiFieldArts.RESTRAINED.get());
            player.m_21195_(ShinobiFieldArts.CAMOUFLAGED.get());
            player.getPersistentData().m_128473_(ShinobiExpansionEvents.READY + "temporary_paralysis");
            Systems.revoke("chakra");
        }
    }

    @Test
    void akimichiPartialExpansionGrowsTheCasterForItsChakra() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder chakra = Systems.grant("chakra", 1000, "action", "partial_expansion");
        try {
            Systems.press(chakra, "partial_expansion");
            // Two ticks allow the cast to complete.
            Systems.game().act("tick 2");
            assertTrue(player.m_21023_(ShinobiTacticsCombat.PARTIAL_GROWTH.get()));
            assertEquals(1000 - ShinobiExpansionJutsu.PARTIAL_EXPANSION.cost, chakra.getEnergyBars().get("chakra").get());
        } finally {
            // Clears whatever the expansion events track for the player before the growth effect
            // itself is removed.
            ShinobiExpansionEvents.clear(player);
            player.m_21195_(ShinobiTacticsCombat.PARTIAL_GROWTH.get());
            player.getPersistentData().m_128473_(ShinobiExpansionEvents.READY + "partial_expansion");
            Systems.revoke("chakra");
        }
    }
}
