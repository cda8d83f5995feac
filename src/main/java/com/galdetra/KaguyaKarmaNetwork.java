/*
 * Sends each player's Kaguya karma progress to clients as a single snapshot message. state gathers
 * the values from KaguyaKarma into a State record, and sync passes it to JutsuVisuals when the
 * player has a connection. The StartTracking handler sends a target's snapshot when another player
 * starts tracking it. register must be called with the mod channel so that message id 6 is encoded
 * on the server and decoded on the client, where KaguyaKarmaClient receives it.
 */
package com.galdetra;

import com.galdetra.client.KaguyaKarmaClient;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class KaguyaKarmaNetwork {
    public record State(UUID player, boolean unlocked, int stage, int mastery, int insight,
                        int charge, int absorption, int absorbRecovery, int releaseRecovery,
                        int riftRecovery, boolean momoshiki) {
        /**
         * Ten-argument form for callers that have no Momoshiki flag, which defaults to false.
         */
        public State(UUID player, boolean unlocked, int stage, int mastery, int insight,
                     int charge, int absorption, int absorbRecovery, int releaseRecovery,
                     int riftRecovery) {
            this(player, unlocked, stage, mastery, insight, charge, absorption,
                    absorbRecovery, releaseRecovery, riftRecovery, false);
        }
    }

    private KaguyaKarmaNetwork() {}

    public static void register(SimpleChannel channel) {
        // Fields are written and read in the same fixed order, so changing one side without the
        // other corrupts every later field. stage, insight and charge are sent as single bytes and
        // read unsigned, so only 0 to 255 survive (300 arrives as 44), while the other counters
        // are sent as varints.
        channel.messageBuilder(State.class, 6, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((state, buffer) -> {
                    buffer.m_130077_(state.player); buffer.writeBoolean(state.unlocked);
                    buffer.writeByte(state.stage); buffer.m_130130_(state.mastery);
                    buffer.writeByte(state.insight); buffer.writeByte(state.charge);
                    buffer.m_130130_(state.absorption); buffer.m_130130_(state.absorbRecovery);
                    buffer.m_130130_(state.releaseRecovery); buffer.m_130130_(state.riftRecovery);
                    buffer.writeBoolean(state.momoshiki);
                })
                .decoder(buffer -> new State(buffer.m_130259_(), buffer.readBoolean(), buffer.readUnsignedByte(),
                        buffer.m_130242_(), buffer.readUnsignedByte(), buffer.readUnsignedByte(), buffer.m_130242_(),
                        buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean()))
                .consumerMainThread((state, context) -> {
                    // The client-only call runs only on a client distribution, so a dedicated
                    // server never loads the client class.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                            KaguyaKarmaClient.receive(state));
                    context.get().setPacketHandled(true);
                }).add();
    }

    public static State state(ServerPlayer player) {
        return new State(player.m_20148_(), KaguyaKarma.unlocked(player), KaguyaKarma.stage(player),
                KaguyaKarma.mastery(player), KaguyaKarma.insight(player), KaguyaKarma.charge(player),
                KaguyaKarma.absorptionTicks(player), KaguyaKarma.recovery(player, KaguyaKarma.Action.ABSORB),
                KaguyaKarma.recovery(player, KaguyaKarma.Action.RELEASE),
                KaguyaKarma.recovery(player, KaguyaKarma.Action.RIFT),
                KaguyaKarma.momoshiki(player));
    }

    public static void sync(ServerPlayer player) {
        // Nothing is sent while the player's connection field is null.
        if (player.f_8906_ != null) JutsuVisuals.syncKarma(player, null, state(player));
    }

    @SubscribeEvent
    public static void trackKaguyaKarmaState(PlayerEvent.StartTracking event) {
        // Reacts only when one server player starts tracking another, passing the observer so that
        // the target's snapshot can reach the player now tracking it.
        if (event.getEntity() instanceof ServerPlayer observer
                && event.getTarget() instanceof ServerPlayer target)
            JutsuVisuals.syncKarma(target, observer, state(target));
    }
}
