/*
 * Drives each network job end to end on a StandinLoader booted as a client. There the server
 * player and the client's LocalPlayer copy are both reachable in one run. A test calls the send or
 * request method the mod uses. It then checks the server's state, the clientbound messages
 * recorded by toClient, or client-side state reached through onClient. Both helpers are static,
 * and NetworkRulesTest uses toClient too. Tests that change the player restore it in finally
 * blocks.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdetra.client.ByakuganStorageScreen;
import com.galdetra.client.JutsuCooldownHud;
import com.galdetra.client.JutsuEffectRenderer;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.standin.StandinLoader;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.energybar.EnergyBar;
import org.junit.jupiter.api.Test;

/** One test per network job: a message sent the way the mod sends it, and what its handler does. */
class NetworkTest {
    /**
     * Booted on the client side, so that onClient and the screen checks have a client to work
     * with.
     */
    private final StandinLoader game = boot();

    private static StandinLoader boot() {
        try { return StandinLoader.boot(Dist.CLIENT); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The messages the server hands the player's client while run runs. */
    static List<Object> toClient(Runnable run) {
        // Keeps the current listener so that it can be chained and later put back.
        var before = SimpleChannel.clientboundListener;
        List<Object> sent = new ArrayList<>();
        // Records each message and still forwards it, so the client keeps receiving everything
        // while the capture runs.
        SimpleChannel.clientboundListener = (to, message) -> { sent.add(message); before.accept(to, message); };
        // The old listener is restored even if run throws. Messages sent outside run are not
        // recorded, and nested calls each see the messages sent during their own run.
        try { run.run(); } finally { SimpleChannel.clientboundListener = before; }
        return sent;
    }

    /** Runs with the loader's client: its copy of the player (same id and UUID). */
    static void onClient(ServerPlayer player, Consumer<LocalPlayer> run) {
        // Runs synchronously on the calling thread, handing over the loader's client player.
        run.accept(Minecraft.m_91087_().f_91074_);
    }

    /** Swaps the eye into the left socket as the player does (equip), leaving the hand empty. */
    private void equipEye(Player player, ItemStack eye) {
        // The equip command swaps the hand stack with eye socket 0. Whatever it puts in the hand
        // is then discarded, and an empty stack takes the worn eye out.
        player.m_21008_(InteractionHand.MAIN_HAND, eye);
        game.act("equip eyes 0");
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    @Test
    void sharinganCycleKeyTogglesAnEquippedByakugan() {
        ServerPlayer player = game.player();
        equipEye(player, new ItemStack(GaldeTra.BYAKUGAN.get()));
        try {
            // With no slot argument the cycle acts as a toggle: the first call adds
            // BYAKUGAN_ACTIVE and the second removes it.
            SharinganNetwork.requestCycle();
            assertTrue(player.m_21023_(GaldeTra.BYAKUGAN_ACTIVE.get()));
            SharinganNetwork.requestCycle();
            assertFalse(player.m_21023_(GaldeTra.BYAKUGAN_ACTIVE.get()));
        } finally {
            equipEye(player, ItemStack.f_41583_);
            player.m_21195_(GaldeTra.BYAKUGAN_ACTIVE.get());
        }
    }

    @Test
    void gatePurchaseSpendsTenLevelsLearnsTheGateAndRepliesWithProgress() {
        ServerPlayer player = game.player();
        // Worked numbers: 12 minus the ten a gate costs leaves the 2 asserted below.
        game.act("xp 12");
        try {
            List<Object> sent = toClient(() -> SageModeNetwork.requestGatePurchase(1));
            assertEquals(1, EightGates.unlocked(player));
            assertEquals(2, player.f_36078_);
            // The reply shows gate 1 both unlocked and selected, so a purchase also selects the
            // gate it bought.
            assertTrue(sent.stream().anyMatch(m -> m.toString().equals("GateProgress[unlocked=1, selected=1]")), sent::toString);
        } finally {
            player.m_6749_(-player.f_36078_);
            // Gate progress lives under the Player.PERSISTED_NBT_TAG sub-tag, not at the top
            // level, so cleanup has to reach into it.
            player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128473_("galdetra:learned_gates");
            player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128473_("galdetra:selected_gate");
        }
    }

    @Test
    void eyePositionEditIsStoredOnTheServer() {
        ServerPlayer player = game.player();
        // Every value here is one the server keeps as it is, unlike the sanitized inputs in
        // NetworkRulesTest.
        EyePositionSettings settings = new EyePositionSettings(0.5F, -0.25F, 0.25F, 0.0F, true, 0.0F, 0.0F);
        try {
            List<Object> sent = toClient(() -> EyePositionNetwork.save(settings));
            assertEquals(settings, EyePositionNetwork.get(player));
            // A changed setting is sent out exactly once.
            assertEquals(1, sent.size(), sent::toString);
        } finally {
            player.getPersistentData().m_128473_("galdetra:eye_position");
        }
    }

    @Test
    void bodyEnchantmentStateReachesTheClientCopyOfThePlayer() {
        ServerPlayer player = game.player();
        onClient(player, local -> {
            // The check runs right after the call with no tick in between, so the state must reach
            // the client copy within the call itself.
            JutsuVisuals.bodyEnchantment(player, null, 100L);
            assertTrue(JutsuEffectRenderer.bodyEnchanted(local));
        });
    }

    @Test
    void emoteRequestStartsTheEmoteAndAnimatesIt() {
        ServerPlayer player = game.player();
        player.m_6853_(true);
        // Read before the request, so that the cooldown can be checked as an exact offset.
        long now = player.m_9236_().m_46467_();
        try {
            List<Object> sent = toClient(() -> TaijutsuNetwork.requestEmote(EmoteEvents.FIRST));
            // An emote's cooldown is ten ticks from the moment of the request.
            assertEquals(now + 10, player.getPersistentData().m_128454_("galdetra:emote_cooldown"));
            assertTrue(sent.stream().anyMatch(m -> m.toString().contains("technique=" + EmoteEvents.FIRST)), sent::toString);
        } finally {
            TaijutsuNetwork.requestEmote(EmoteEvents.STOP);
            player.getPersistentData().m_128473_("galdetra:emote_cooldown");
        }
    }

    @Test
    void combatGuardRequestRaisesTheGuardAndTellsTheClient() {
        ServerPlayer player = game.player();
        ItemStack held = player.m_21205_();
        // Saves the held stack first, so it can be put back after the test.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_); // the guard is raised bare-handed or with a weapon
        onClient(player, local -> {
            try {
                CombatGuardNetwork.request(true);
                assertTrue(player.getPersistentData().m_128471_("galdetra:combat_guard"));
                // The flag must be set on both the server's player data and the client copy's.
                assertTrue(local.getPersistentData().m_128471_("galdetra:combat_guard"));
            } finally {
                CombatGuardNetwork.request(false);
            }
            // Lowering the guard must clear the flag on the client copy too.
            assertFalse(local.getPersistentData().m_128471_("galdetra:combat_guard"));
        });
        player.m_21008_(InteractionHand.MAIN_HAND, held);
    }

    @Test
    void susanooPunchRequestStartsTheFirstComboStrike() {
        ServerPlayer player = game.player();
        // The rib cage effect lasts 200 ticks at amplifier 1, so the request has a Susanoo to
        // punch with.
        player.m_7292_(new MobEffectInstance(GaldeTra.SUSANOO_RIB_CAGE_EFFECT.get(), 200, 1));
        try {
            List<Object> sent = toClient(SusanooPunchNetwork::request);
            // The first strike carries combo 0 and this player's entity id.
            assertTrue(sent.stream().anyMatch(m -> m.toString().startsWith("Animation[entity=" + player.m_19879_() + ", combo=0")), sent::toString);
            assertTrue(toClient(SusanooPunchNetwork::request).isEmpty(), "a second strike within 12 ticks is refused");
        } finally {
            player.m_21195_(GaldeTra.SUSANOO_RIB_CAGE_EFFECT.get());
            game.act("tick 1");
        }
    }

    @Test
    void bodyFlickerDashesSpendingChakraAndStartsTheCooldown() {
        ServerPlayer player = game.player();
        // The lookup below uses ChakraEvents.CHAKRA_POWER, so this inline id and that constant
        // must name the same power.
        SuperpowerUtil.addSuperpower(player, new ResourceLocation("galdetra", "chakra"));
        try {
            EnergyBar bar = PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().get(ChakraEvents.CHAKRA_POWER).getEnergyBars().get("chakra");
            bar.set(bar.getMax());
            int before = bar.get();
            long now = player.m_9236_().m_46467_();
            BodyFlickerNetwork.requestBodyFlicker();
            assertTrue(bar.get() < before, () -> "chakra " + bar.get());
            // No tick passes before this check, so the cooldown end must equal now plus
            // COOLDOWN_TICKS exactly.
            assertEquals(now + BodyFlickerNetwork.COOLDOWN_TICKS, player.getPersistentData().m_128454_("galdetra:body_flicker_cooldown_end"));
            assertTrue(player.m_20184_().m_82556_() > 1.0, player.m_20184_()::toString);
        } finally {
            SuperpowerUtil.removeSuperpower(player, new ResourceLocation("galdetra", "chakra"));
            player.getPersistentData().m_128473_("galdetra:body_flicker_cooldown_end");
            player.getPersistentData().m_128473_("galdetra:body_flicker_fall_protection_end");
            player.m_20256_(Vec3.f_82478_);
        }
    }

    @Test
    void byakuganStorageOpensTheStorageScreenOnTheClient() {
        ServerPlayer player = game.player();
        onClient(player, local -> {
            // One storage slot opens ByakuganStorageScreen on the client.
            ByakuganNetwork.sendStorage(player, Component.m_237113_("Chest"), List.of(new ByakuganNetwork.StorageSlot("Slot 1", new ItemStack(GaldeTra.BYAKUGAN.get()))));
            assertInstanceOf(ByakuganStorageScreen.class, Minecraft.m_91087_().f_91080_);
            // Sending an empty slot list closes the screen again, leaving no current screen.
            ByakuganNetwork.sendStorage(player, Component.m_237113_("Chest"), List.of());
            assertEquals(null, Minecraft.m_91087_().f_91080_);
        });
    }

    @Test
    void jutsuCooldownSnapshotFeedsTheClientHud() {
        ServerPlayer player = game.player();
        onClient(player, local -> {
            // Stores a cooldown that ends 100 ticks from now under the key
            // galdetra:jutsu_cooldown_ followed by the jutsu's name.
            player.getPersistentData().m_128356_("galdetra:jutsu_cooldown_fireball_jutsu", player.m_9236_().m_46467_() + 100);
            try {
                game.act("tick 5");
                // After 5 ticks about 95 ticks should remain. The bound of 80 leaves slack for
                // when the HUD's snapshot was taken.
                assertTrue(JutsuCooldownHud.remaining("fireball_jutsu") > 80, () -> "remaining " + JutsuCooldownHud.remaining("fireball_jutsu"));
            } finally {
                player.getPersistentData().m_128473_("galdetra:jutsu_cooldown_fireball_jutsu");
                // Ticks again after clearing, so the HUD gets a snapshot without this cooldown.
                game.act("tick 5");
            }
        });
    }

    @Test
    void largePowerSyncIsCompressedAndReadsBackWhole() {
        Map<ResourceLocation, net.threetag.palladium.power.Power> powers = new LinkedHashMap<>();
        var chakra = PowerManager.getInstance(null).getPower(ChakraEvents.CHAKRA_POWER);
        // 64 distinct ids all mapped to the same power make the payload large enough to be
        // compressed.
        for (int i = 0; i < 64; i++) powers.put(new ResourceLocation("galdetra", "copy_" + i), chakra);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        GreatShinobiPowerSync.write(powers, buffer);
        // A compressed payload opens with SENTINEL where a small one has its count.
        assertEquals(GreatShinobiPowerSync.SENTINEL, buffer.readInt());
        Map<ResourceLocation, net.threetag.palladium.power.Power> read = new LinkedHashMap<>();
        // Once SENTINEL has been consumed, readTail reads the compressed rest with its last
        // argument true.
        GreatShinobiPowerSync.readTail(buffer, read, true);
        // The same set of ids comes back.
        assertEquals(powers.keySet(), read.keySet());
        assertNotEquals(0, read.size());
    }
}
