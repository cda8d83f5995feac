/*
 * Checks two rules the power providers rest on, on a loader booted as a dedicated server. A power
 * removed with CommandPowerRemoval stays gone while the eye that grants it is still worn, until it
 * is restored. A soul-slot stack of two sealed beasts grants nothing. Each test equips through the
 * equip command, ticks so the providers run, and checks which power holders the player has.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import net.threetag.palladium.power.PowerManager;
import org.junit.jupiter.api.Test;

/** The rules the mod's power providers rest on. */
class PalladiumRulesTest {
    /**
     * The id the worn Three-Tomoe Sharingan grants, used both to remove that power and to check
     * for it.
     */
    private static final ResourceLocation SHARINGAN = new ResourceLocation("galdetra", "sharingan");
    private final StandinLoader game = boot();

    private static StandinLoader boot() {
        try { return StandinLoader.boot(Dist.DEDICATED_SERVER); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private boolean holds(ResourceLocation power) {
        // True when the player's handler has a holder under this exact id.
        return PowerManager.getPowerHandler(game.player()).orElseThrow().getPowerHolders().containsKey(power);
    }

    /** Swaps the stack into socket 0 of the slot as the player does (equip), leaving the hand empty. */
    private void wear(String slot, ItemStack stack) {
        game.player().m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, stack);
        game.act("equip " + slot + " 0");
        game.player().m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    @Test
    void anEyePowerRemovedByCommandStaysHiddenWhileTheEyeIsWornUntilRestored() {
        ServerPlayer player = game.player();
        wear("eyes", new ItemStack(GaldeTra.THREE_TOMOE_SHARINGAN.get()));
        try {
            game.act("tick 1");
            // remove takes a predicate over power ids and reports how many it removed; at least
            // one must match.
            assertTrue(CommandPowerRemoval.remove(player, SHARINGAN::equals) > 0);
            game.act("tick 1");
            // The eye is still worn, yet after a tick the provider does not grant the power again.
            assertFalse(holds(SHARINGAN));
            // restore lifts the block, and the next tick grants the power again.
            CommandPowerRemoval.restore(player, SHARINGAN);
            game.act("tick 1");
            assertTrue(holds(SHARINGAN));
        } finally {
            // Restores again in case an assertion failed before the restore in the body.
            CommandPowerRemoval.restore(player, SHARINGAN);
            wear("eyes", ItemStack.f_41583_);
            game.act("tick 1");
        }
    }

    @Test
    void aStackOfTwoSealsHoldsNoChakraAndGrantsNothing() {
        // A count of 2 makes a stack of seals, which grants no jinchuriki power.
        wear("soul", new ItemStack(GaldeTra.SEALED_KURAMA.get(), 2));
        try {
            game.act("tick 1");
            assertFalse(holds(new ResourceLocation("galdetra", "nine_tails_jinchuriki")));
        } finally {
            wear("soul", ItemStack.f_41583_);
            game.act("tick 1");
        }
    }
}
