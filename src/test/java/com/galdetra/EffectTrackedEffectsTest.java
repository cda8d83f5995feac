/*
 * Checks that MangekyoAfflictions remembers the effect a jutsu overrides. An amplifier 0 food
 * recovery lasting 1000 ticks is replaced through applyEffect by an amplifier 2 one, and
 * clearEffectsOn must put the amplifier 0 effect back.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;

class EffectTrackedEffectsTest {
    @Test
    void clearingAJutsusAfflictionGivesBackTheEffectItOverrode() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        var p = game.player();
        var recovery = GaldeTra.FOOD_RECOVERY.get();
        p.m_7292_(new MobEffectInstance(recovery, 1000, 0));
        try {
            // applyEffect must report success even though the player already carries the same
            // effect.
            assertTrue(MangekyoAfflictions.applyEffect(p, new MobEffectInstance(recovery, 200, 2)));
            assertEquals(2, p.m_21124_(recovery).m_19564_());
            assertTrue(MangekyoAfflictions.hasActiveEffect(p, recovery));
            MangekyoAfflictions.clearEffectsOn(p);
            assertEquals(0, p.m_21124_(recovery).m_19564_());
        } finally {
            // Removes whatever food recovery remains, so later tests start without it.
            p.m_21195_(recovery);
        }
    }
}
