/*
 * Checks that a Kokujin sword not summoned by its holder leaves the inventory and that a dropped
 * one is removed from the world, both within one tick of a fresh game.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;

class ItemChakraWeaponsTest {
    @Test
    void aKokujinBladeNotSummonedByItsHolderVanishesAndADroppedOneLeavesNoItem() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        var p = game.player();
        ItemStack carried = new ItemStack(GaldeTra.KOKUJIN_SWORD.get());
        p.m_150109_().m_36054_(carried);
        ItemEntity dropped = new ItemEntity(game.level(), p.m_20185_(), p.m_20186_(), p.m_20189_() + 2, new ItemStack(GaldeTra.KOKUJIN_SWORD.get()));
        game.level().m_7967_(dropped);
        game.act("tick 1");
        // The stack put in the inventory shrinks to nothing rather than just being moved.
        assertEquals(0, carried.m_41613_());
        assertTrue(dropped.m_213877_());
    }
}
