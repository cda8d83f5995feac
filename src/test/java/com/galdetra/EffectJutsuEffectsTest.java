/*
 * Checks timed mob effects on a player in a dedicated-server game by applying an effect, advancing
 * ticks with act, and reading health before and after.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;

class EffectJutsuEffectsTest {
    @Test
    void electrocutionShocksEveryThirtyTicksAndWearsOff() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        var p = game.player();
        p.m_9236_().m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46139_).m_46246_(false, null); // health counted without natural regeneration
        p.m_21153_(p.m_21233_());
        p.m_7292_(new MobEffectInstance(GaldeTra.ELECTROCUTION.get(), 61, 0));
        game.act("tick 29");
        float afterOne = p.m_21223_();
        game.act("tick 33");
        try {
            assertTrue(afterOne < p.m_21233_(), "first shock");
            assertTrue(p.m_21223_() < afterOne, "second shock");
            assertFalse(p.m_21023_(GaldeTra.ELECTROCUTION.get()));
        } finally {
            // Restores full health so the damage taken here does not carry over to later tests.
            p.m_21153_(p.m_21233_());
        }
    }

    @Test
    void sageModeRaisesMaxHealthByHalfAndOnExpiryClampsHealthBack() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        var p = game.player();
        float max = p.m_21233_();
        p.m_7292_(new MobEffectInstance(GaldeTra.TOAD_SAGE_MODE_EFFECT.get(), 5, 0));
        assertEquals(max * 1.5f, p.m_21233_(), 1e-4);
        p.m_21153_(p.m_21233_());
        game.act("tick 6");
        assertFalse(p.m_21023_(GaldeTra.TOAD_SAGE_MODE_EFFECT.get()));
        assertEquals(max, p.m_21233_(), 1e-4);
        assertEquals(max, p.m_21223_(), 1e-4);
    }
}
