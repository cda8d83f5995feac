/*
 * Checks two Susanoo items. Holding the Sasuke sword adds exactly 4.0 to the Forge entity reach
 * attribute, and emptying the hand restores the original value. The shuriken, used without enough
 * chakra, is refused with a message naming the cost of 50 and stays in hand.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;

class ItemSusanooGearTest {
    @Test
    void aSusanooSwordReachesFourBlocksFurtherOnlyWhileHeld() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        var p = game.player();
        double reach = p.m_21133_(ForgeMod.ENTITY_REACH.get());
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(GaldeTra.SUSANOO_SASUKE_SWORD.get()));
        // A tick runs between each hand change and the reach reading. Both checks allow a
        // tolerance of 1e-9.
        game.act("tick 1");
        assertEquals(reach + 4.0, p.m_21133_(ForgeMod.ENTITY_REACH.get()), 1e-9);
        p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        game.act("tick 1");
        assertEquals(reach, p.m_21133_(ForgeMod.ENTITY_REACH.get()), 1e-9);
    }

    @Test
    void aSusanooShurikenNeedsObitosOcularChakra() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        game.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(GaldeTra.SUSANOO_SHURIKEN.get()));
        try {
            assertEquals(List.of("[action bar] Not enough chakra for a Susanoo shuriken (50 needed).", "(FAIL)"), game.act("use"));
            assertEquals(1, game.player().m_21205_().m_41613_());
        } finally {
            game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
