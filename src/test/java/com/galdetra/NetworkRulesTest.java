/*
 * Checks the server's refusals and its handling of malformed input for the network jobs. Each test
 * works on a StandinLoader booted as a dedicated server. It sets up the player, calls a request
 * method the way the client would, and asserts that the player's state, or the clientbound
 * messages captured by NetworkTest.toClient, come out as the refusal leaves them. The power-sync
 * test works on raw buffers instead and feeds GreatShinobiPowerSync.readTail bad tails. Every
 * other test undoes its changes in a finally block, so the next test starts from the same player
 * state.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.standin.StandinLoader;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.energybar.EnergyBar;
import org.junit.jupiter.api.Test;

/** The server-side rules the network jobs rest on: what a message is refused for, and what a malformed one does. */
class NetworkRulesTest {
    /**
     * Built in the field initializer, so a fresh loader boots for each test method under JUnit's
     * default per-method lifecycle.
     */
    private final StandinLoader game = boot();

    private static StandinLoader boot() {
        // Checked exceptions are wrapped because the field initializer that calls boot cannot
        // throw them through the implicit constructor.
        try { return StandinLoader.boot(Dist.DEDICATED_SERVER); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @Test
    void powerSyncKeepsSmallPayloadsRawAndRejectsMalformedOnes() {
        Power chakra = PowerManager.getInstance(null).getPower(ChakraEvents.CHAKRA_POWER);
        FriendlyByteBuf raw = new FriendlyByteBuf(Unpooled.buffer());
        // A one-entry map counts as small, so the payload opens with its entry count (1) rather
        // than SENTINEL, which a 64-entry map gets in NetworkTest.
        GreatShinobiPowerSync.write(Map.of(ChakraEvents.CHAKRA_POWER, chakra), raw);
        assertEquals(1, raw.readInt(), "a small payload starts with its power count");
        // A single stray byte, read with the last argument false, must raise DecoderException
        // instead of being accepted.
        FriendlyByteBuf trailing = new FriendlyByteBuf(Unpooled.buffer().writeByte(7));
        assertThrows(DecoderException.class, () -> GreatShinobiPowerSync.readTail(trailing, new LinkedHashMap<>(), false));
        // With the last argument true, a tail made of the ints 0 and 8 and one zero byte must also
        // raise DecoderException.
        FriendlyByteBuf badMagic = new FriendlyByteBuf(Unpooled.buffer().writeInt(0).writeInt(8).writeByte(0));
        assertThrows(DecoderException.class, () -> GreatShinobiPowerSync.readTail(badMagic, new LinkedHashMap<>(), true));
        // Even when MAGIC leads, the tail that follows must still be refused if its body is three
        // arbitrary bytes.
        FriendlyByteBuf garbage = new FriendlyByteBuf(Unpooled.buffer().writeInt(GreatShinobiPowerSync.MAGIC).writeInt(64));
        garbage.m_130087_(new byte[] {1, 2, 3});
        assertThrows(DecoderException.class, () -> GreatShinobiPowerSync.readTail(garbage, new LinkedHashMap<>(), true));
    }

    /**
     * Reads the "chakra" bar of the chakra power holder; orElseThrow fails the test if the player
     * has no power handler. It is only called after the superpower has been added.
     */
    private EnergyBar chakra(Player player) {
        return PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().get(ChakraEvents.CHAKRA_POWER).getEnergyBars().get("chakra");
    }

    @Test
    void bodyFlickerIsRefusedWithoutChakraAndDuringItsCooldown() {
        ServerPlayer player = game.player();
        SuperpowerUtil.addSuperpower(player, ChakraEvents.CHAKRA_POWER);
        try {
            EnergyBar bar = chakra(player);
            // With an empty bar the request is refused before anything is stored, so the cooldown
            // key still reads 0.
            bar.set(0);
            BodyFlickerNetwork.requestBodyFlicker();
            assertEquals(0L, player.getPersistentData().m_128454_("galdetra:body_flicker_cooldown_end"), "no chakra, no dash");
            // After a refill, the first dash must spend some chakra.
            bar.set(bar.getMax());
            BodyFlickerNetwork.requestBodyFlicker();
            int afterFirst = bar.get();
            assertTrue(afterFirst < bar.getMax());
            // No tick passes between the two requests, so the second one falls inside the cooldown
            // the first one started and must leave the bar exactly as it was.
            BodyFlickerNetwork.requestBodyFlicker();
            assertEquals(afterFirst, bar.get(), "a second dash within the cooldown spends nothing");
        } finally {
            // Removes the power and both timestamps the dash stores, so the fall-protection and
            // cooldown tests elsewhere start clear.
            SuperpowerUtil.removeSuperpower(player, ChakraEvents.CHAKRA_POWER);
            player.getPersistentData().m_128473_("galdetra:body_flicker_cooldown_end");
            player.getPersistentData().m_128473_("galdetra:body_flicker_fall_protection_end");
            player.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        }
    }

    @Test
    void dashFallProtectionCancelsOnlyTheFirstFall() {
        ServerPlayer player = game.player();
        // Opens a fall-protection window that ends 200 ticks after the level's current time.
        player.getPersistentData().m_128356_("galdetra:body_flicker_fall_protection_end", player.m_9236_().m_46467_() + 200);
        // A 10-block fall with a damage multiplier of 1, posted on the Forge event bus while the
        // window is open, is cancelled.
        LivingFallEvent first = new LivingFallEvent(player, 10.0F, 1.0F);
        MinecraftForge.EVENT_BUS.post(first);
        assertTrue(first.isCanceled());
        // The second, identical fall comes while the window is still open, yet it goes through:
        // the first cancelled fall uses up the protection.
        LivingFallEvent second = new LivingFallEvent(player, 10.0F, 1.0F);
        MinecraftForge.EVENT_BUS.post(second);
        assertFalse(second.isCanceled());
    }

    @Test
    void gatePurchaseOutOfOrderIsRefusedButStillAnswered() {
        ServerPlayer player = game.player();
        // Gives 20, well above the ten levels a gate costs, so any refusal cannot come from a lack
        // of experience.
        game.act("xp 20");
        try {
            // Asks for gate 2 while no gate is unlocked, which skips gate 1.
            List<Object> sent = NetworkTest.toClient(() -> SageModeNetwork.requestGatePurchase(2));
            assertEquals(0, EightGates.unlocked(player));
            // The experience stays at 20, so nothing was charged.
            assertEquals(20, player.f_36078_);
            // A refused purchase still gets a GateProgress reply with the unchanged counts. The
            // match is on the message's toString, so a change to that record's components or
            // format breaks this assertion.
            assertTrue(sent.stream().anyMatch(m -> m.toString().equals("GateProgress[unlocked=0, selected=0]")), sent::toString);
        } finally {
            // Adds back the negative of the current value, bringing it to zero.
            player.m_6749_(-player.f_36078_);
        }
    }

    @Test
    void eyePositionIsSanitizedAndAnUnchangedEditIsNotRebroadcast() {
        ServerPlayer player = game.player();
        try {
            // Worked example of the sanitizing, following the expected record field by field: 7.0
            // becomes 3.0, 1.13 becomes 1.25, NaN becomes 0.0, 200.6 becomes 180.0 and -12.5
            // becomes -12.0. The boolean and the remaining 0.0 pass through unchanged.
            EyePositionNetwork.save(new EyePositionSettings(7.0F, 1.13F, Float.NaN, 0.0F, false, 200.6F, -12.5F));
            assertEquals(new EyePositionSettings(3.0F, 1.25F, 0.0F, 0.0F, false, 180.0F, -12.0F), EyePositionNetwork.get(player));
            // Saving exactly what is already stored sends nothing, whereas a real change sends one
            // message (see NetworkTest).
            assertTrue(NetworkTest.toClient(() -> EyePositionNetwork.save(EyePositionNetwork.get(player))).isEmpty());
        } finally {
            player.getPersistentData().m_128473_("galdetra:eye_position");
        }
    }

    @Test
    void emotesOutsideTheRangeOrTooSoonAreIgnored() {
        ServerPlayer player = game.player();
        player.m_6853_(true);
        try {
            // FIRST + COUNT lies just past the emote range. It must send nothing and must not
            // touch the cooldown key.
            assertTrue(NetworkTest.toClient(() -> TaijutsuNetwork.requestEmote(EmoteEvents.FIRST + EmoteEvents.COUNT)).isEmpty());
            assertEquals(0L, player.getPersistentData().m_128454_("galdetra:emote_cooldown"));
            // A valid emote sets the cooldown (ten ticks, per NetworkTest), so the next valid id,
            // requested at once, is dropped.
            TaijutsuNetwork.requestEmote(EmoteEvents.FIRST);
            assertTrue(NetworkTest.toClient(() -> TaijutsuNetwork.requestEmote(EmoteEvents.FIRST + 1)).isEmpty(), "rate-limited");
        } finally {
            // Stops the running emote before the cooldown is cleared.
            TaijutsuNetwork.requestEmote(EmoteEvents.STOP);
            player.getPersistentData().m_128473_("galdetra:emote_cooldown");
        }
    }

    @Test
    void combatGuardIsRefusedWhileHoldingANonWeapon() {
        ServerPlayer player = game.player();
        // The Byakugan item counts as a non-weapon, so holding it blocks the guard.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(GaldeTra.BYAKUGAN.get()));
        try {
            // The refusal sends nothing and leaves the guard flag false.
            assertTrue(NetworkTest.toClient(() -> CombatGuardNetwork.request(true)).isEmpty());
            assertFalse(player.getPersistentData().m_128471_("galdetra:combat_guard"));
        } finally {
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void sharinganCycleIgnoresASlotOutsideTheTwoSockets() {
        ServerPlayer player = game.player();
        // Puts a Byakugan into eye socket 0, so a refusal below cannot come from an empty socket.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(GaldeTra.BYAKUGAN.get()));
        game.act("equip eyes 0");
        try {
            // Slot 2 is outside the two sockets, 0 and 1, so no eye activates.
            SharinganNetwork.requestCycle(2);
            assertFalse(player.m_21023_(GaldeTra.BYAKUGAN_ACTIVE.get()));
        } finally {
            // The equip command swaps, so running it again takes the eye back out of the socket.
            game.act("equip eyes 0");
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_21195_(GaldeTra.BYAKUGAN_ACTIVE.get());
        }
    }
}
