/*
 * Covers two Kaguya Karma items. A mark dropped as an item entity at the player's own position is
 * taken straight into the Curios soul slot on the next tick and leaves the world. An older control
 * item only answers use with a pointer to the ability menu and fails. Cleanup empties the soul
 * slot, clears the karma state and discards the entity.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

class ItemKarmaMarkTest {
    @Test
    void aPickedUpKarmaMarkGoesStraightIntoTheSoulSlot() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        var p = game.player();
        // The mark is spawned at the player's exact coordinates, so a single tick is enough for
        // the pickup.
        ItemEntity mark = new ItemEntity(game.level(), p.m_20185_(), p.m_20186_(), p.m_20189_(), new ItemStack(KaguyaKarma.MARK.get()));
        mark.m_32061_();
        game.level().m_7967_(mark);
        var soul = CuriosApi.getCuriosInventory(p).resolve().get().getStacksHandler("soul").get().getStacks();
        try {
            game.act("tick 1"); // the player's box touches the mark: the pickup event
            // Three things are checked: the soul slot holds the mark, KaguyaKarmaItem reports it
            // equipped, and the dropped entity is removed.
            assertTrue(soul.getStackInSlot(0).m_150930_(KaguyaKarma.MARK.get()));
            assertTrue(KaguyaKarmaItem.equipped(p));
            assertTrue(mark.m_213877_());
        } finally {
            soul.setStackInSlot(0, ItemStack.f_41583_);
            KaguyaKarma.clear(p);
            mark.m_146870_();
        }
    }

    @Test
    void aRetiredKarmaControlItemOnlyPointsToTheAbilityMenu() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        game.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(KaguyaKarma.ABSORPTION.get()));
        try {
            // The whole reply is matched exactly: one action-bar line, then FAIL.
            assertEquals(List.of("[action bar] Legacy control item. Open U, select Kaguya Karma and bind its Palladium abilities.", "(FAIL)"), game.act("use"));
        } finally {
            game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
