/*
 * Tests Rinnegan and Kaguya karma abilities against real assassin NPCs: Almighty Push, Preta Path
 * absorption held on its key, and karma absorb and release. The fireballAt helper makes the fire
 * ranged assassin cast its fireball at the player through NpcJutsuCasting, so absorption is
 * checked against a real NPC jutsu. Eyes and the karma mark are worn through ItemEyesTest or a
 * Curios slot and removed in finally.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class SystemRinneganTest {
    @Test
    void almightyPushThrowsEnemiesAwayPutsOutTheUserAndTrains() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder rinnegan = Systems.grant("rinnegan", 100, "action", "almighty_push");
        LivingEntity assassin = Systems.summon("galdetra:earth_melee_assassin", 2);
        try {
            // Sets a fire count of 5 on the player, so that reading 0 afterwards shows the push
            // put it out.
            player.m_20254_(5);
            Systems.press(rinnegan, "almighty_push");
            Systems.game().act("tick 1");
            // The assassin must be thrown with z velocity above 1.0.
            assertTrue(assassin.m_20184_().f_82481_ > 1.0, () -> "motion " + assassin.m_20184_());
            assertEquals(0, player.m_20094_());
            assertEquals(1, JutsuMastery.uses(player, "rinnegan", "almighty_push"));
        } finally {
            assassin.m_146870_();
            player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("galdetra:jutsu_mastery").m_128473_("galdetra:rinnegan/almighty_push");
            Systems.revoke("rinnegan");
        }
    }

    /** The fire assassin's own ranged jutsu at the player, as its ranged attack requests it (the first request grants the jutsu, which unlocks on the next tick). */
    private static void fireballAt(AssassinEntity ninja, ServerPlayer player) throws Exception {
        ninja.m_6710_(player);
        if (!NpcJutsuCasting.request(ninja, "chakra", "fireball_jutsu")) Systems.game().act("tick 1");
        // Passes if the first request already started a cast (busy) or if the retry is accepted.
        assertTrue(NpcJutsuCasting.busy(ninja) || NpcJutsuCasting.request(ninja, "chakra", "fireball_jutsu"));
    }

    @Test
    void pretaPathAbsorptionHeldSwallowsAnNpcsJutsuAndCostsChakraEachHeldTick() throws Exception {
        ServerPlayer player = Systems.game().player();
        ItemEyesTest.wearAndTick(Systems.game(), new ItemStack(GaldeTra.RINNEGAN.get()));
        // Thirty levels pay for preta_path_absorption, and one tick later it is unlocked.
        Systems.game().act("xp 30");
        Systems.game().act("buy galdetra:rinnegan preta_path_absorption");
        Systems.game().act("tick 1");
        String key = "key " + Systems.key(player, "galdetra:rinnegan#preta_path_absorption");
        var chakra = NormalChakra.get(player);
        AssassinEntity ninja = (AssassinEntity) Systems.summon("galdetra:fire_ranged_assassin", 8);
        try {
            chakra.set(500);
            Systems.game().act("tick 20");
            // The drain over 20 idle ticks is the baseline; 20 ticks with the key held should cost
            // that baseline plus 20, within 1.
            int idle = 500 - chakra.get();
            chakra.set(500);
            Systems.game().act(key + " 20");
            assertEquals(idle + 20, 500 - chakra.get(), 1, "one chakra for each of the 20 held ticks");
            float health = player.m_21223_();
            fireballAt(ninja, player);
            // Holding the key for 100 ticks covers the NPC's whole cast: the fireball leaves the
            // ninja and the player's health stays the same.
            Systems.game().act(key + " 100");
            assertFalse(NpcJutsuCasting.busy(ninja), "the fireball was cast");
            assertEquals(health, player.m_21223_(), "and absorbed");
            Systems.game().act("tick 80"); // its fire cooldown
            fireballAt(ninja, player);
            // The second fireball arrives with no key held.
            Systems.game().act("tick 100");
            assertTrue(player.m_21223_() < health, "without the key held it hits");
        } finally {
            ninja.m_146870_();
            player.m_21153_(player.m_21233_());
            ItemEyesTest.wearAndTick(Systems.game(), ItemStack.f_41583_);
        }
    }

    @Test
    void kaguyaKarmaAbsorbHeldStoresAnNpcsJutsuAndReleaseSendsItBack() throws Exception {
        ServerPlayer player = Systems.game().player();
        var soul = top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(player).resolve().get().getStacksHandler("soul").get().getStacks();
        soul.setStackInSlot(0, new ItemStack(KaguyaKarma.MARK.get()));
        AssassinEntity ninja = (AssassinEntity) Systems.summon("galdetra:fire_ranged_assassin", 8);
        try {
            // Two ticks let the worn mark bring in its abilities before the toggle key is used.
            Systems.game().act("tick 2");
            Systems.game().act("key " + Systems.key(player, "galdetra:kaguya_karma#kaguya_karma_toggle"));
            fireballAt(ninja, player);
            // Holding absorb for 100 ticks must report the stored jutsu.
            assertTrue(Systems.game().act("key " + Systems.key(player, "galdetra:kaguya_karma#kaguya_karma_absorb") + " 100")
                    .contains("[action bar] Karma: jutsu stored. Release within 30 seconds."));
            float health = ninja.m_21223_();
            Systems.game().act("key " + Systems.key(player, "galdetra:kaguya_karma#kaguya_karma_release"));
            // Twenty ticks let the released fireball reach the ninja.
            Systems.game().act("tick 20");
            assertTrue(ninja.m_21223_() < health, "the stored fireball goes back at its caster");
        } finally {
            ninja.m_146870_();
            soul.setStackInSlot(0, ItemStack.f_41583_);
            KaguyaKarma.clear(player);
        }
    }
}
