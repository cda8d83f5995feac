/*
 * Works the chakra system on the shared server player by posting events straight to the Forge bus.
 * While the charge ability is held, an end-phase tick adds charge unless disruption is on, and an
 * empty bar makes the player dizzy. A first login rolls starting natures once and a clone copies
 * them. Each test restores the bar, effects or tag in finally.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import com.mojang.authlib.GameProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;
import org.junit.jupiter.api.Test;

class SystemChakraTest {
    /**
     * Posts only the END phase of a player tick, so each call gives one round of the end-phase
     * handlers without ticking the world.
     */
    private static void endTick(Player player) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
    }

    @Test
    void holdingTheChargeKeyFillsTheBarUnlessChargingIsDisrupted() throws Exception {
        ServerPlayer player = Systems.game().player();
        // Reaches the charge_chakra ability of the NormalChakra power through Palladium's power
        // handler; orElseThrow fails the test if the player has none.
        AbilityInstance charge = PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().get(NormalChakra.POWER).getAbilities().get("charge_chakra");
        EnergyBar bar = NormalChakra.get(player);
        try {
            charge.keyPressed(player, true);
            Systems.game().act("tick 1");
            assertTrue(NormalChakra.isCharging(player));
            bar.set(10);
            endTick(player);
            // One end tick while charging adds 8 times the clan multiplier: with a multiplier of 1
            // the bar goes from 10 to 18.
            assertEquals(10 + 8 * PlayerClans.chargeMultiplier(player), bar.get());
            // With disruption on for 40 ticks, the same end tick from 10 must add nothing.
            ChakraChargingDisruption.apply(player, 40);
            bar.set(10);
            endTick(player);
            assertEquals(10, bar.get());
        } finally {
            charge.keyPressed(player, false);
            player.m_21195_(GaldeTra.CHAKRA_CHARGE_DISRUPTED.get());
            bar.set(bar.getMax());
        }
    }

    @Test
    void anEmptyBarKeepsThePlayerDizzy() throws Exception {
        ServerPlayer player = Systems.game().player();
        try {
            NormalChakra.get(player).set(0);
            endTick(player);
            // At zero chakra one end tick must give the dizziness effect exactly DIZZINESS_TICKS;
            // after it is removed, a bar of 1 must not bring it back.
            assertEquals(ChakraExhaustionEvents.DIZZINESS_TICKS, player.m_21124_(MobEffects.f_19604_).m_19557_());
            player.m_21195_(MobEffects.f_19604_);
            NormalChakra.get(player).set(1);
            endTick(player);
            assertFalse(player.m_21023_(MobEffects.f_19604_));
        } finally {
            player.m_21195_(MobEffects.f_19604_);
            NormalChakra.get(player).set(NormalChakra.get(player).getMax());
        }
    }

    @Test
    void aFirstLoginRollsStartingNaturesOnceAndACloneKeepsThem() throws Exception {
        ServerPlayer player = Systems.game().player();
        // Starting natures live in the PERSISTED_NBT_TAG compound; the old value is kept and
        // written back in finally.
        CompoundTag persisted = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        CompoundTag before = persisted.m_128469_(StartingChakraNatures.KEY);
        try {
            // Without the key, the next login counts as a first login and must roll.
            persisted.m_128473_(StartingChakraNatures.KEY);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            CompoundTag rolled = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128469_(StartingChakraNatures.KEY);
            assertTrue(StartingChakraNatures.NATURES.stream().anyMatch(rolled::m_128471_), rolled::toString);
            // A new player with a random id stands in for the respawned one; a clone after death
            // must copy the rolled natures unchanged.
            ServerPlayer respawned = new ServerPlayer(Systems.game().server(), Systems.game().level(), new GameProfile(UUID.randomUUID(), "Respawned"));
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, player, true));
            assertEquals(rolled, respawned.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128469_(StartingChakraNatures.KEY));
            // A second login must keep the same roll instead of drawing again.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            assertEquals(rolled, player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128469_(StartingChakraNatures.KEY));
        } finally {
            player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128365_(StartingChakraNatures.KEY, before);
        }
    }

    @Test
    void theRollAlwaysGivesOneNatureAndABloodlineBringsItsNatures() {
        // With all three numbers 0 the roll must hold exactly one key.
        CompoundTag plain = StartingChakraNatures.roll(RandomSource.m_216327_(), 0, 0, 0);
        assertEquals(1, plain.m_128431_().size(), plain::toString);
        // With the second number 1 the tag holds one bloodline's ability and all its required
        // natures, nothing outside that ability and NATURES, and at most two keys beyond those
        // required.
        CompoundTag blooded = StartingChakraNatures.roll(RandomSource.m_216327_(), 0, 1, 0);
        StartingChakraNatures.Bloodline line = StartingChakraNatures.BLOODLINES.stream().filter(b -> blooded.m_128471_(b.ability())).findFirst().orElseThrow();
        assertTrue(line.required().stream().allMatch(blooded::m_128471_), blooded::toString);
        assertTrue(blooded.m_128431_().stream().allMatch(k -> k.equals(line.ability()) || StartingChakraNatures.NATURES.contains(k)), blooded::toString);
        assertTrue(blooded.m_128431_().size() <= line.required().size() + 2, blooded::toString);
    }
}
