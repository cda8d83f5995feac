/*
 * Drives the eight gates on the shared server player by setting f_36078_ and calling the network
 * requests directly. Gate 1, bought with exactly UNLOCK_COST, must spend it all and toggle on and
 * off. Buying out of order or below cost must be refused, and an effect claiming a gate beyond
 * those unlocked must be closed after a tick.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import org.junit.jupiter.api.Test;

class SystemEightGatesTest {
    @Test
    void aBoughtGateOpensAndClosesOnTheToggleKey() throws Exception {
        ServerPlayer player = Systems.game().player();
        try {
            // Exactly the cost, so a successful purchase leaves 0.
            player.f_36078_ = EightGates.UNLOCK_COST;
            SageModeNetwork.requestGatePurchase(1);
            assertEquals(1, EightGates.unlocked(player));
            assertEquals(0, player.f_36078_);
            SageModeNetwork.requestGateToggle();
            assertEquals(1, EightGates.active(player));
            // With one gate open the damage multiplier is 1.25.
            assertEquals(1.25F, EightGates.damageMultiplier(player));
            SageModeNetwork.requestGateToggle();
            assertEquals(0, EightGates.active(player));
        } finally {
            player.m_21195_(GaldeTra.EIGHT_GATES_EFFECT.get());
            EightGates.receiveProgress(player, 0, 0);
            player.f_36078_ = 0;
        }
    }

    @Test
    void gatesAreBoughtInOrderWithLevelsAndAGateBeyondTheLearnedOnesCloses() throws Exception {
        ServerPlayer player = Systems.game().player();
        try {
            player.f_36078_ = EightGates.UNLOCK_COST * 2;
            // Gate 2 is refused even with twice the cost while gate 1 is not bought, and gate 1 is
            // refused at one below the cost.
            assertFalse(EightGates.purchase(player, 2));
            player.f_36078_ = EightGates.UNLOCK_COST - 1;
            assertFalse(EightGates.purchase(player, 1));
            // An endless effect at amplifier 2 claims a gate none of which is unlocked; one tick
            // later the active count must be back to 0.
            player.m_7292_(new MobEffectInstance(GaldeTra.EIGHT_GATES_EFFECT.get(), -1, 2, false, false, true));
            Systems.game().act("tick 1");
            assertEquals(0, EightGates.active(player));
        } finally {
            player.m_21195_(GaldeTra.EIGHT_GATES_EFFECT.get());
            EightGates.receiveProgress(player, 0, 0);
            player.f_36078_ = 0;
        }
    }
}
