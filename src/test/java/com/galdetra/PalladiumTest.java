/*
 * Checks the mod's power providers and unlocking conditions on a loader booted as a dedicated
 * server. The provider tests equip an item into socket 0 through the equip command and tick. They
 * then check that the matching power holder appears, and that it is gone after the item comes off
 * and another tick passes. The condition tests build a throwaway power with lessonAbility and flip
 * the state the condition reads. They tick and check isUnlocked, then remove that holder in a
 * finally block.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.DefaultPowerHolder;
import net.threetag.palladium.power.IPowerValidator;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import org.junit.jupiter.api.Test;

/** The mod's Palladium power providers and unlocking conditions, as Palladium's power collection runs them each tick. */
class PalladiumTest {
    private final StandinLoader game = boot();

    private static StandinLoader boot() {
        try { return StandinLoader.boot(Dist.DEDICATED_SERVER); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Swaps the stack into socket 0 of the slot as the player does (equip), leaving the hand empty. */
    private void wear(Player player, String slot, ItemStack stack) {
        player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, stack);
        game.act("equip " + slot + " 0");
        player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    private boolean holds(String power) {
        // Looks the power up by its path in the galdetra namespace.
        return PowerManager.getPowerHandler(game.player()).orElseThrow().getPowerHolders().containsKey(new ResourceLocation("galdetra", power));
    }

    @Test
    void anEquippedEyeGrantsItsPowerUntilItIsTakenOff() {
        ServerPlayer player = game.player();
        wear(player, "eyes", new ItemStack(GaldeTra.THREE_TOMOE_SHARINGAN.get()));
        try {
            game.act("tick 1");
            assertTrue(holds("sharingan"));
        } finally {
            wear(player, "eyes", ItemStack.f_41583_);
            game.act("tick 1");
        }
        assertFalse(holds("sharingan"));
    }

    @Test
    void aSealedBeastInTheSoulSlotGrantsItsJinchurikiPower() {
        ServerPlayer player = game.player();
        wear(player, "soul", new ItemStack(GaldeTra.SEALED_KURAMA.get()));
        try {
            game.act("tick 1");
            assertTrue(holds("nine_tails_jinchuriki"));
        } finally {
            wear(player, "soul", ItemStack.f_41583_);
            game.act("tick 1");
        }
        assertFalse(holds("nine_tails_jinchuriki"));
    }

    /** Holds a power whose one ability is unlocked by the given condition type, for as long as run runs. */
    private AbilityInstance lessonAbility(String power, String condition) {
        // The JSON describes a single palladium:dummy ability named "lesson" whose only unlocking
        // condition is galdetra:<condition>, so the unlock state depends on that condition alone.
        Power test = Power.fromJSON(new ResourceLocation("galdetra", power), JsonParser.parseString(
                "{\"abilities\": {\"lesson\": {\"type\": \"palladium:dummy\", \"conditions\": {\"unlocking\": [{\"type\": \"galdetra:" + condition + "\"}]}}}}").getAsJsonObject());
        PowerHandler handler = PowerManager.getPowerHandler(game.player()).orElseThrow();
        // Installed directly with IPowerValidator.ALWAYS_ACTIVE instead of through a provider, so
        // the holder does not depend on anything being worn. The caller removes it when done.
        handler.setPowerHolder(test, new DefaultPowerHolder(game.player(), test, IPowerValidator.ALWAYS_ACTIVE));
        return handler.getPowerHolder(test).getAbilities().get("lesson");
    }

    @Test
    void aTeacherLessonUnlocksOnlyOnceTheAbilityIsBought() {
        AbilityInstance lesson = lessonAbility("teacher_lesson_test", "teacher_lesson");
        try {
            game.act("tick 1");
            // Before it is bought, the teacher lesson stays locked even after a tick.
            assertFalse(lesson.isUnlocked());
            lesson.setUniqueProperty(BuyableCondition.BOUGHT, true);
            game.act("tick 1");
            assertTrue(lesson.isUnlocked());
        } finally {
            PowerManager.getPowerHandler(game.player()).orElseThrow().removePowerHolder(new ResourceLocation("galdetra", "teacher_lesson_test"));
        }
    }

    @Test
    void aTailedBeastPowerUnlocksForAPlayerOnlyOnceHeIsBonded() {
        ServerPlayer player = game.player();
        // The power is named like the Nine-Tails jinchuriki power, and the bond set below is
        // Kurama's mask.
        AbilityInstance lesson = lessonAbility("nine_tails_jinchuriki", "trusted_tailed_beast");
        try {
            game.act("tick 1");
            assertFalse(lesson.isUnlocked());
            // The bond mask is written into the PlayerPersisted sub-tag, and the sub-tag is then
            // put back under the player's data.
            net.minecraft.nbt.CompoundTag saved = player.getPersistentData().m_128469_("PlayerPersisted");
            saved.m_128405_("galdetra:beast_bonds", GedoBijuu.KURAMA.mask);
            player.getPersistentData().m_128365_("PlayerPersisted", saved);
            game.act("tick 1");
            assertTrue(lesson.isUnlocked());
        } finally {
            // Clears the bonds and removes the power holder, so neither carries over to other
            // tests.
            player.getPersistentData().m_128469_("PlayerPersisted").m_128473_("galdetra:beast_bonds");
            PowerManager.getPowerHandler(player).orElseThrow().removePowerHolder(new ResourceLocation("galdetra", "nine_tails_jinchuriki"));
        }
    }
}
