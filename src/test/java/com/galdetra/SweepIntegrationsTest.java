/*
 * Boots a client once for the class and checks two optional integrations. JEI must hide some
 * items, every one of them a KaguyaKarmaItem but neither mark, and MARK must still be among the
 * stacks JEI lists. The sealed Wither Storm item, equipped from hotbar slot 1, must land in slot 0
 * of the Curios "soul" handler.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import mezz.jei.library.runtime.JeiRuntime;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/** The optional integrations' hosts: JEI's runtime at the client start and Curios' slot item tags. */
class SweepIntegrationsTest {
    private static StandinLoader game;

    @BeforeAll
    static void start() throws Exception {
        game = StandinLoader.boot(Dist.CLIENT);
    }

    @Test
    void jeiHidesTheRetiredKarmaItemsButKeepsTheMarks() {
        List<ItemStack> hidden = JeiRuntime.current().getIngredientManager().hidden();
        assertFalse(hidden.isEmpty(), "JEI hid nothing");
        assertTrue(hidden.stream().allMatch(stack -> stack.m_41720_() instanceof KaguyaKarmaItem));
        // The marks are left out of the hidden list, and the next line proves MARK is still among
        // all item stacks JEI offers.
        assertTrue(hidden.stream().noneMatch(stack -> stack.m_41720_() == KaguyaKarma.MARK.get() || stack.m_41720_() == KaguyaKarma.MOMOSHIKI_MARK.get()));
        assertTrue(JeiRuntime.current().getIngredientManager().getAllItemStacks().stream().anyMatch(stack -> stack.m_41720_() == KaguyaKarma.MARK.get()));
    }

    @Test
    void theWitherStormSealGoesInTheSoulSlotByItsCuriosTag() {
        game.act("give galdetra:sealed_wither_storm");
        game.act("select 1");
        List<String> said = game.act("equip soul");
        // The loader's refusal line contains "does not go"; its absence, together with the soul
        // slot holding the item, shows the Curios tag let it in.
        assertFalse(said.stream().anyMatch(line -> line.contains("does not go")), String.valueOf(said));
        assertEquals(GaldeTra.SEALED_WITHER_STORM.get(), CuriosApi.getCuriosInventory(game.player()).resolve().orElseThrow()
                .getStacksHandler("soul").orElseThrow().getStacks().getStackInSlot(0).m_41720_());
    }
}
