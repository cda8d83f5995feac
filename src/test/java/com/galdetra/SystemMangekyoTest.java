/*
 * Tests Tsukuyomi from Itachi's Mangekyo Sharingan. The eye item goes into the Curios eyes slot,
 * and the eye socket is cycled to its Mangekyo stage. A press must then hurt the assassin summoned
 * four blocks away and leave two effects with amplifiers 3 and 5. Cleanup empties the slot,
 * removes the assassin, clears the jutsu's mastery entry and revokes the power.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;
import org.junit.jupiter.api.Test;

class SystemMangekyoTest {
    @Test
    void itachisTsukuyomiHurtsAndCripplesTheTargetInItsGaze() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder mangekyo = Systems.grant("itachi_mangekyo_sharingan", 100, "action", "tsukuyomi");
        LivingEntity assassin = Systems.summon("galdetra:earth_melee_assassin", 4);
        var eyes = top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getStacksHandler("eyes").orElseThrow().getStacks();
        try {
            eyes.setStackInSlot(0, new net.minecraft.world.item.ItemStack(GaldeTra.ITACHI_MANGEKYO_SHARINGAN.get()));
            Systems.game().act("tick 1");
            ResourceLocation itachi = new ResourceLocation("galdetra", "itachi_mangekyo_sharingan");
            // The loop is capped at three cycles, so a socket that never reaches the stage cannot
            // loop forever.
            for (int i = 0; i < 3 && !itachi.equals(DojutsuSockets.stagePower(player, 0)); i++) DojutsuSockets.cycle(player, 0); // the eye toggle, up to its Mangekyo stage
            Systems.game().act("tick 1");
            float health = assassin.m_21223_();
            Systems.press(mangekyo, "tsukuyomi");
            Systems.game().act("tick 1");
            assertTrue(assassin.m_21223_() < health, () -> assassin.m_21223_() + " of " + health);
            // Amplifiers count from zero, so 3 and 5 are effect levels IV and VI.
            assertEquals(3, assassin.m_21124_(MobEffects.f_19613_).m_19564_());
            assertEquals(5, assassin.m_21124_(MobEffects.f_19597_).m_19564_());
        } finally {
            eyes.setStackInSlot(0, net.minecraft.world.item.ItemStack.f_41583_);
            assassin.m_146870_();
            // The cast recorded a mastery use; removing that entry keeps later mastery counts
            // starting from zero.
            player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("galdetra:jutsu_mastery").m_128473_("galdetra:itachi_mangekyo_sharingan/tsukuyomi");
            Systems.revoke("itachi_mangekyo_sharingan");
        }
    }
}
