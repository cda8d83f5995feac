/*
 * Drives three field supplies through the booted server's use and tick actions and checks what
 * each leaves behind. A bandage heals, loses one from its stack and is then blocked by a cooldown
 * until enough ticks pass. An antidote with nothing to treat is refused and kept. Ramen can only
 * be eaten when the player is not full, and then leaves a bowl and a food recovery effect. Each
 * test reverses its changes in a finally block, so they are undone even when an assertion fails.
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

class ItemFieldSuppliesTest {
    @Test
    void aBandageHealsAThirdOfMaxHealthThenRecoversBeforeItCanBeUsedAgain() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        var p = game.player();
        p.m_9236_().m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46139_).m_46246_(false, null); // health counted without natural regeneration
        p.m_21153_(10f);
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ShinobiFieldGear.FIELD_BANDAGE.get(), 2));
        try {
            game.act("use");
            // The health value is read only after 41 ticks have run. It starts at 10 and is
            // expected to be 16, a gain of 6, while the stack of 2 drops to 1.
            game.act("tick 41");
            assertEquals(16f, p.m_21223_(), 0.001f);
            assertEquals(1, p.m_21205_().m_41613_());
            // Health is lowered to 10 again so a second use would have something to heal. It is
            // refused as cooling down instead, and after 160 more ticks the same use is accepted
            // as CONSUME.
            p.m_21153_(10f);
            assertEquals(List.of("(the item is cooling down)"), game.act("use"));
            game.act("tick 160");
            assertEquals(List.of("(CONSUME)"), game.act("use"));
        } finally {
            // Every change made above is reversed here, whether or not the assertions passed.
            p.m_5184_();
            p.m_21153_(p.m_21233_());
            p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void anAntidoteWithoutPoisonIsRefusedAndKept() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        game.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ShinobiFieldGear.FIELD_ANTIDOTE.get()));
        try {
            // The refusal comes as an action-bar message followed by FAIL. The count check after
            // it shows the single antidote was not used up.
            assertEquals(List.of("[action bar] You have no poison to treat.", "(FAIL)"), game.act("use"));
            assertEquals(1, game.player().m_21205_().m_41613_());
        } finally {
            game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void eatenRamenGivesFoodRecoveryAndLeavesItsBowl() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        var p = game.player();
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ShinobiFieldGear.ICHIRAKU_RAMEN.get()));
        try {
            assertEquals(List.of("(FAIL)"), game.act("use")); // a full player cannot eat it
            // The food value is set to 10, below the 20 that finally restores for a full player,
            // so the same use is now accepted.
            p.m_36324_().m_38705_(10);
            assertEquals(List.of("(CONSUME)"), game.act("use"));
            // Thirty-two ticks are run so the eating can finish. The loader's lines then report
            // the hand swapping from ramen to bowl and the effect being added at level 1.
            List<String> eaten = game.act("tick 32");
            assertTrue(eaten.contains("(main hand: galdetra:ichiraku_ramen -> minecraft:bowl)"), eaten.toString());
            assertTrue(eaten.contains("(+ effect galdetra:food_recovery level 1)"), eaten.toString());
        } finally {
            p.m_21195_(GaldeTra.FOOD_RECOVERY.get());
            p.m_36324_().m_38705_(20);
            p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
