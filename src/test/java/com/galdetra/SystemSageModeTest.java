/*
 * Tests sage modes from SageModeNetwork, pressed as chakra toggle actions. A learned toad mode
 * switches its effect on and off, and a mode is refused without nature energy or without its
 * lesson. The senjutsu power grants the LESSON ability against the NATURE_ENERGY bar. The last
 * test instead opens Six Paths Sage Mode by wearing all nine sealed beasts in the soul slot, one
 * after another.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.power.IPowerHolder;
import org.junit.jupiter.api.Test;

class SystemSageModeTest {
    /**
     * An ability entry for toad_sage_mode only, so the snake mode has no lesson.
     */
    private static final String LESSON = "\"toad_sage_mode\":{\"type\":\"palladium:dummy\"}";

    @Test
    void aLearnedSageModeTogglesOnAndOffWithItsKey() throws Exception {
        ServerPlayer player = Systems.game().player();
        Systems.grantJson("senjutsu", SenjutsuProgression.NATURE_ENERGY, 100, LESSON);
        IPowerHolder chakra = Systems.grant("chakra", 100, "action", "toad_sage_mode_toggle");
        try {
            // Each press needs two ticks before the effect appears or clears.
            Systems.press(chakra, "toad_sage_mode_toggle");
            Systems.game().act("tick 2");
            assertTrue(player.m_21023_(SageModeNetwork.Mode.TOAD.effect()));
            Systems.press(chakra, "toad_sage_mode_toggle");
            Systems.game().act("tick 2");
            assertFalse(player.m_21023_(SageModeNetwork.Mode.TOAD.effect()));
        } finally {
            player.m_21195_(SageModeNetwork.Mode.TOAD.effect());
            Systems.revoke("chakra");
            Systems.revoke("senjutsu");
        }
    }

    @Test
    void noSageModeWithoutNatureEnergyAndNoneWithoutItsLesson() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder senjutsu = Systems.grantJson("senjutsu", SenjutsuProgression.NATURE_ENERGY, 100, LESSON);
        IPowerHolder chakra = Systems.grant("chakra", 100, "action", "toad_sage_mode_toggle", "snake_sage_mode_toggle");
        try {
            // With the energy at 0 the toad press fails with the spent message.
            senjutsu.getEnergyBars().get(SenjutsuProgression.NATURE_ENERGY).set(0);
            Systems.press(chakra, "toad_sage_mode_toggle");
            assertTrue(Systems.game().act("tick 1").contains("[action bar] Your nature energy is spent."));
            senjutsu.getEnergyBars().get(SenjutsuProgression.NATURE_ENERGY).set(100);
            // The energy is refilled, yet the snake press still activates nothing, because LESSON
            // covers only the toad mode.
            Systems.press(chakra, "snake_sage_mode_toggle");
            Systems.game().act("tick 2");
            assertFalse(SageModeNetwork.hasActiveMode(player));
        } finally {
            SageModeNetwork.clearModes(player);
            Systems.revoke("chakra");
            Systems.revoke("senjutsu");
        }
    }

    @Test
    void wearingTheNineSealsOneAfterAnotherOpensSixPathsSageModeAndItsToggleWorks() throws Exception {
        var game = Systems.game();
        ServerPlayer player = game.player();
        try {
            for (String beast : List.of("shukaku", "matatabi", "isobu", "son_goku", "kokuo", "saiken", "chomei", "gyuki", "kurama")) {
                // The tag must stay absent until every beast has been worn, so each pass checks
                // before wearing the next one.
                assertFalse(player.m_19880_().contains(SenjutsuProgression.SIX_PATHS_TAG), beast);
                ItemSealedBeastTest.wearInSoulAndTick(game, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("galdetra", "sealed_" + beast))));
            }
            // Emptying the soul slot afterwards leaves the tag in place, so it persists once
            // earned.
            ItemSealedBeastTest.wearInSoulAndTick(game, ItemStack.f_41583_);
            assertTrue(player.m_19880_().contains(SenjutsuProgression.SIX_PATHS_TAG));
            game.act("tick 20"); // standing still gathers nature energy
            // Each press holds the six paths toggle key for 2 ticks.
            String key = "key " + Systems.key(player, "galdetra:chakra#six_paths_sage_mode_toggle") + " 2";
            game.act(key);
            game.act("tick 2");
            assertTrue(player.m_21023_(SageModeNetwork.Mode.SIX_PATHS.effect()));
            game.act(key);
            game.act("tick 2");
            assertFalse(player.m_21023_(SageModeNetwork.Mode.SIX_PATHS.effect()));
        } finally {
            SageModeNetwork.clearModes(player);
        }
    }
}
