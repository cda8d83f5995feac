/*
 * Tests of eyes worn in the Curios eyes slot and the powers they give. wearAndTick puts a stack in
 * the main hand, moves it into eyes slot 0 by the "equip" command, empties the hand, ticks twice
 * and returns the player's power ids. Passing an empty stack takes the worn eye out, which each
 * test does last.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import net.threetag.palladium.power.PowerManager;
import org.junit.jupiter.api.Test;

class ItemEyesTest {
    static Set<ResourceLocation> wearAndTick(StandinLoader game, ItemStack eye) {
        game.player().m_21008_(InteractionHand.MAIN_HAND, eye);
        game.act("equip eyes 0");
        game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        game.act("tick 2");
        // A copy of the holder keys, so later power changes do not alter the returned set.
        return Set.copyOf(PowerManager.getPowerHandler(game.player()).get().getPowerHolders().keySet());
    }

    @Test
    void aSharinganInTheEyesSlotGivesItsPowerUntilTakenOut() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        ResourceLocation sharingan = new ResourceLocation("galdetra", "sharingan");
        assertTrue(wearAndTick(game, new ItemStack(GaldeTra.THREE_TOMOE_SHARINGAN.get())).contains(sharingan));
        assertFalse(wearAndTick(game, ItemStack.f_41583_).contains(sharingan));
    }

    @Test
    void theEyeOfEnderThatNaturalGreenRinneganGivesGoesInTheEyesSlot() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        game.player().m_150109_().m_6211_();
        game.act("/naturaldojutsu green_rinnegan");
        // The natural Rinnegan places its eye in inventory slot 0; a copy is kept before the
        // inventory is cleared again.
        ItemStack eye = game.player().m_150109_().m_8020_(0).m_41777_();
        game.player().m_150109_().m_6211_();
        wearAndTick(game, eye);
        // Eyes socket 0 holds the eye of ender, so the item given by the natural dojutsu command
        // fits the slot.
        assertTrue(DojutsuSockets.stack(game.player(), 0).m_150930_(Items.f_42545_));
        wearAndTick(game, ItemStack.f_41583_);
    }

    @Test
    void aNormalMangekyoWearsDownToBlindAndThenGivesNothing() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        ItemStack eye = new ItemStack(GaldeTra.SIDED_MANGEKYO.get("left_itachi_mangekyo_sharingan").get());
        // Damage starts one short of NORMAL_DURABILITY; after two wears it stands at
        // NORMAL_DURABILITY, not past it, and the eye counts as blind.
        eye.m_41721_(MangekyoEyes.NORMAL_DURABILITY - 1);
        MangekyoEyes.wear(eye);
        MangekyoEyes.wear(eye);
        assertTrue(MangekyoEyes.isBlind(eye));
        assertEquals(MangekyoEyes.NORMAL_DURABILITY, eye.m_41773_());
        // A blind eye worn in the slot gives no power whose id contains "sharingan".
        assertTrue(wearAndTick(game, eye).stream().noneMatch(id -> id.m_135815_().contains("sharingan")));
        wearAndTick(game, ItemStack.f_41583_);
    }
}
