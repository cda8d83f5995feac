/*
 * Posts an experience drop of 50 for a summoned Itachi and for a plain shinobi, and expects the
 * mod's handlers to double only the boss's drop, giving 100 against 50.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import org.junit.jupiter.api.Test;

class SystemBossesTest {
    /**
     * Builds a 50 XP drop credited to the shared player and posts it on the Forge event bus, so
     * every listener can change it. It returns the amount left after them.
     */
    private static int dropped(LivingEntity entity) throws Exception {
        LivingExperienceDropEvent drop = new LivingExperienceDropEvent(entity, Systems.game().player(), 50);
        MinecraftForge.EVENT_BUS.post(drop);
        return drop.getDroppedExperience();
    }

    @Test
    void aBossDropsDoubleExperienceAndAPlainShinobiDoesNot() throws Exception {
        LivingEntity itachi = Systems.summon("galdetra:itachi", 6);
        LivingEntity shinobi = Systems.summon("galdetra:shinobi", -6);
        try {
            assertEquals(100, dropped(itachi));
            assertEquals(50, dropped(shinobi));
        } finally {
            itachi.m_146870_();
            shinobi.m_146870_();
        }
    }
}
