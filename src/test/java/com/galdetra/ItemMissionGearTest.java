/*
 * Exercises three mission tools through use and tick actions. The chakra test paper reports birth
 * natures, costs 10 normal chakra and is then refused while cooling down. The weapon poison kit
 * writes a five-hit poison count into the off-hand kunai's tag and is used up. The breathing reed,
 * used with water at eye height, raises air over a few ticks. Chakra, blocks, air and hands are
 * restored in finally.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;

class ItemMissionGearTest {
    @Test
    void chakraPaperReadsTheBirthNaturesForTenChakraThenCoolsDown() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        var p = game.player();
        var chakra = NormalChakra.get(p);
        // Filling the pool first makes the cost exact: after one read the value is the maximum
        // minus 10.
        chakra.set(chakra.getMax());
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ShinobiMissionGear.CHAKRA_TEST_PAPER.get(), 2));
        try {
            List<String> read = game.act("use");
            assertTrue(read.get(0).startsWith("Recorded birth natures: "), read::toString);
            assertEquals(chakra.getMax() - 10, chakra.get());
            // The second use is blocked by the cooldown. The stack of 2 showing 1 proves only the
            // first read consumed a paper.
            assertEquals(List.of("(the item is cooling down)"), game.act("use"));
            assertEquals(1, p.m_21205_().m_41613_());
        } finally {
            chakra.set(chakra.getMax());
            p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void aPoisonKitCoatsTheWeaponInTheOtherHand() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        var p = game.player();
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ShinobiMissionGear.WEAPON_POISON_KIT.get()));
        p.m_21008_(InteractionHand.OFF_HAND, new ItemStack(GaldeTra.KUNAI.get()));
        try {
            game.act("use");
            // The coating lives in the off-hand stack's tag under galdetra:weapon_poison with a
            // Hits counter of 5, and the kit's own stack is left empty.
            assertEquals(5, p.m_21206_().m_41783_().m_128469_("galdetra:weapon_poison").m_128451_("Hits"));
            assertTrue(p.m_21205_().m_41619_());
        } finally {
            p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            p.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void aBreathingReedHeldUnderShallowWaterGivesAirEachTick() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        var p = game.player();
        // The block at the player's eye position is turned to water, so the reed is used
        // submerged.
        var eye = net.minecraft.core.BlockPos.m_274446_(p.m_146892_());
        game.level().m_7731_(eye, net.minecraft.world.level.block.Blocks.f_49990_.m_49966_(), 3);
        p.m_20301_(100);
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ShinobiMissionGear.BREATHING_REED.get()));
        try {
            assertEquals(List.of("(CONSUME)"), game.act("use"));
            game.act("tick 5");
            // Air starts at 100. The bound 100 + 5 * 8 - 5 = 135 expects about 8 air per tick over
            // the 5 ticks, with 5 of slack.
            assertTrue(p.m_20146_() >= 100 + 5 * 8 - 5, "air " + p.m_20146_());
        } finally {
            p.m_5184_();
            // The eye block is reset and air refilled before the hand is emptied.
            game.level().m_7731_(eye, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
            p.m_20301_(p.m_6062_());
            p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
