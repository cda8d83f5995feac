/*
 * Drives elemental jutsu end to end through the shared game session from Systems. Each test grants
 * a chakra power with one action, presses it, advances ticks with act, and then checks the chakra
 * left, the entities spawned or the text sent. The player and level carry over between tests, so
 * every test undoes its changes in a finally block: it removes the entities it summoned, clears
 * the jutsu's cooldown key from persistent data and revokes the power. The fireballs helper lets
 * tests count AnimeFireballEntity launches and later discard them.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.energybar.EnergyBar;
import org.junit.jupiter.api.Test;

class SystemElementalTest {
    /**
     * Collects every AnimeFireballEntity in the area searched around the player, with 64 as the
     * reach of that search, and accepts all of them; callers use it both to count launches and to
     * clean up afterwards.
     */
    private static List<AnimeFireballEntity> fireballs(ServerPlayer player) throws Exception {
        return Systems.game().level().m_6443_(AnimeFireballEntity.class, player.m_20191_().m_82400_(64), e -> true);
    }

    @Test
    void aSubstitutedHitLandsThePlayerTheWayHeFaces() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder chakra = Systems.grant("chakra", 1000, "action", "substitution");
        LivingEntity assassin = Systems.summon("galdetra:earth_melee_assassin", 2);
        try {
            // Substitution is pressed and given one tick to take hold before the player turns, so
            // the hit is judged by the facing the player has at the moment of the hit.
            Systems.press(chakra, "substitution");
            Systems.game().act("tick 1");
            // At yaw 90 the player faces negative x, so landing the way he faces means x falls;
            // the assertion requires a drop of more than one block.
            Systems.game().act("look 90 0");
            double x = player.m_20185_();
            // The assassin's 2-point hit is what sets off the prepared substitution.
            player.m_6469_(player.m_269291_().m_269333_(assassin), 2.0F);
            assertTrue(player.m_20185_() < x - 1, () -> player.m_20185_() + " from " + x);
        } finally {
            // Restores the default view so later tests aim straight ahead.
            Systems.game().act("look 0 0");
            assassin.m_146870_();
            // Clears the substitution cooldown so a later grant can cast at once.
            player.getPersistentData().m_128473_("galdetra:elemental_cooldown_substitution");
            Systems.revoke("chakra");
        }
    }

    @Test
    void theFireballKeyBreathesFireThenLaunchesAFireballForItsChakra() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder chakra = Systems.grant("chakra", 1000, "action", "fireball_jutsu");
        try {
            Systems.press(chakra, "fireball_jutsu");
            // The fireball does not appear on the press tick, so this ticks one at a time, for at
            // most 60 ticks, and stops as soon as one exists.
            for (int i = 0; i < 60 && fireballs(player).isEmpty(); i++) Systems.game().act("tick 1");
            assertEquals(1, fireballs(player).size());
            // Exactly one cast's 75 chakra is spent: 1000 - 75 = 925.
            assertEquals(1000 - 75, chakra.getEnergyBars().get("chakra").get());
        } finally {
            fireballs(player).forEach(e -> e.m_146870_());
            player.getPersistentData().m_128473_("galdetra:fire_cooldown_fireball_jutsu");
            Systems.revoke("chakra");
        }
    }

    @Test
    void hidingInAshLetsTheCastersPetTargetAnEnemyInTheCloud() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder chakra = Systems.grant("chakra", 1000, "action", "hiding_in_ash");
        Cat wild = EntityType.f_20553_.m_20615_(Systems.game().level());
        Cat pet = EntityType.f_20553_.m_20615_(Systems.game().level());
        try {
            Systems.press(chakra, "hiding_in_ash");
            // The cast is detected when chakra first moves off 1000, within at most 60 ticks;
            // hiding in ash costs 100.
            for (int i = 0; i < 60 && chakra.getEnergyBars().get("chakra").get() == 1000; i++) Systems.game().act("tick 1");
            assertEquals(1000 - 100, chakra.getEnergyBars().get("chakra").get());
            Vec3 look = player.m_20154_();
            // Puts the wild cat two blocks along the player's horizontal look direction, directly
            // in front of the caster.
            wild.m_146884_(player.m_20182_().m_82520_(look.f_82479_ * 2, 0, look.f_82481_ * 2));
            Systems.game().level().m_7967_(wild);
            pet.m_146884_(player.m_20182_());
            Systems.game().level().m_7967_(pet);
            // The pet is bound to the player and then given the wild cat as its target; assertSame
            // checks that the ash cloud does not clear that target.
            pet.m_21828_(player);
            pet.m_6710_(wild);
            assertSame(wild, pet.m_5448_());
        } finally {
            wild.m_146870_();
            pet.m_146870_();
            player.getPersistentData().m_128473_("galdetra:fire_cooldown_hiding_in_ash");
            Systems.revoke("chakra");
            // An extra tick after the revoke lets it settle before the next test runs.
            Systems.game().act("tick 1");
        }
    }

    @Test
    void aBorrowedYinCastByACasterWithoutChakraFailsCleanly() throws Exception {
        LivingEntity caster = Systems.summon("minecraft:villager", 3);
        try {
            // A villager has no chakra holder, so castBorrowed has to return false rather than
            // throw.
            assertNull(FiftyJutsuEvents.holder(caster, "chakra"));
            assertFalse(YinReleaseJutsus.castBorrowed(caster, "shadow_imitation"));
        } finally {
            caster.m_146870_();
        }
    }

    @Test
    void aFireballNeedsItsChakraAndWaitsOutItsCooldown() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder chakra = Systems.grant("chakra", 1000, "action", "fireball_jutsu");
        EnergyBar bar = chakra.getEnergyBars().get("chakra");
        try {
            // 74 is one short of the 75 cost, so the press produces the not-enough message and
            // leaves the bar at 74.
            bar.set(74);
            Systems.press(chakra, "fireball_jutsu");
            assertTrue(Systems.game().act("tick 1").contains("[action bar] Not enough chakra (75 required)."));
            assertEquals(74, bar.get());
            // An idle tick keeps the refused press apart from the next one.
            Systems.game().act("tick 1");
            bar.set(1000);
            // Sets the cooldown to end 100 ticks after the current game time, so the 60 ticks that
            // follow stay inside it: no fireball appears and no chakra is taken.
            player.getPersistentData().m_128356_("galdetra:fire_cooldown_fireball_jutsu", Systems.game().level().m_46467_() + 100);
            Systems.press(chakra, "fireball_jutsu");
            Systems.game().act("tick 60");
            assertTrue(fireballs(player).isEmpty());
            assertEquals(1000, bar.get());
        } finally {
            player.getPersistentData().m_128473_("galdetra:fire_cooldown_fireball_jutsu");
            Systems.revoke("chakra");
        }
    }
}
