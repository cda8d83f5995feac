/*
 * Handles a client-triggered dash ("body flicker") entirely on the server. The client calls
 * requestBodyFlicker, which sends an empty packet over a dedicated channel, and the handler runs
 * activate for the sender on the main thread. activate checks the cooldown and chakra, spends
 * chakra, launches the player, and stores two tick deadlines in the player's persistent data. The
 * fall handler later reads one of those deadlines to cancel landing damage from the dash.
 */
package com.galdetra;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BodyFlickerNetwork {
    private static final String PROTOCOL = "1";
    /**
     * Both sides accept only the exact protocol string "1", so any client or server using a
     * different value is refused on this channel.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("galdetra", "body_flicker"))
            .networkProtocolVersion(() -> PROTOCOL)
            .clientAcceptedVersions(PROTOCOL::equals)
            .serverAcceptedVersions(PROTOCOL::equals)
            .simpleChannel();
    public static final double DASH_STRENGTH = 2.2D;
    public static final int CHAKRA_COST = 40;
    public static final int COOLDOWN_TICKS = 30;
    /**
     * Both tag values hold absolute game-time tick numbers, not durations.
     */
    private static final String COOLDOWN_TAG = "galdetra:body_flicker_cooldown_end";
    private static final String FALL_PROTECTION_TAG = "galdetra:body_flicker_fall_protection_end";
    private static final int FALL_PROTECTION_TICKS = 200;

    private BodyFlickerNetwork() {}

    /**
     * This must run before any requestBodyFlicker call so that message index 0 is bound to the
     * packet's codec and handler.
     */
    public static void register() {
        CHANNEL.messageBuilder(BodyFlickerPacket.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BodyFlickerPacket::encode)
                .decoder(BodyFlickerPacket::decode)
                .consumerMainThread(BodyFlickerPacket::handle)
                .add();
    }

    public static void requestBodyFlicker() {
        CHANNEL.sendToServer(new BodyFlickerPacket());
    }

    /**
     * Checks run cheapest-first, and no chakra or cooldown is spent until every check has passed.
     */
    private static void activate(ServerPlayer player) {
        if (ChakraModeEvents.demonActive(player)) return;
        long time = player.m_284548_().m_46467_();
        // A key never written reads as 0 from CompoundTag, so a first use is not blocked by the
        // cooldown.
        if (time < player.getPersistentData().m_128454_(COOLDOWN_TAG)) return;
        IPowerHolder holder = PowerManager.getPowerHandler(player).map(h -> h.getPowerHolders().get(ChakraEvents.CHAKRA_POWER)).orElse(null);
        EnergyBar bar = holder == null ? null : holder.getEnergyBars().get("chakra");
        // The bar must hold at least the mastery-adjusted cost; when the power or the "chakra" bar
        // is missing, the dash is refused.
        if (bar == null || bar.get() < JutsuMastery.cost(player, "chakra", "body_flicker", CHAKRA_COST)) return;

        Vec3 dir = player.m_20154_().m_82541_();
        // A near-zero vector is rejected before anything is charged, so a failed dash costs
        // nothing.
        if (dir.m_82556_() < 1.0E-6D) return;
        bar.set(bar.get() - JutsuMastery.cost(player, "chakra", "body_flicker", CHAKRA_COST));
        // For example, a dash at tick 1000 blocks reuse until tick 1030 and protects against fall
        // damage until tick 1200.
        player.getPersistentData().m_128356_(COOLDOWN_TAG, time + COOLDOWN_TICKS);
        player.getPersistentData().m_128356_(FALL_PROTECTION_TAG, time + FALL_PROTECTION_TICKS);
        double bodyStrength = ChakraBodyEnhancementEvents.getDashStrength(player);
        player.m_20256_(dir.m_82490_(JutsuMastery.strength(player, "chakra", "body_flicker", (float) bodyStrength)));
        // Clearing the accumulated fall distance and sending the motion packet straight to this
        // player's connection make the client apply the new velocity at once.
        player.f_19789_ = 0.0F;
        player.f_19864_ = true;
        player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
        SharinganJutsuCopying.performed(player, "chakra", "body_flicker");
        TaijutsuNetwork.broadcast(player, 104);

        ServerLevel level = player.m_284548_();
        // Effects are centred at half the player's height, and the second burst is placed one
        // block behind the dash direction.
        Vec3 chest = player.m_20182_().m_82520_(0, player.m_20206_() * 0.50D, 0);
        level.m_8767_(ParticleTypes.f_123796_, chest.f_82479_, chest.f_82480_, chest.f_82481_, 18, 0.35D, 0.55D, 0.35D, 0.08D);
        level.m_8767_(ParticleTypes.f_123759_, chest.f_82479_ - dir.f_82479_, chest.f_82480_ - dir.f_82480_, chest.f_82481_ - dir.f_82481_, 12, 0.20D, 0.20D, 0.20D, 0.04D);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11932_, SoundSource.PLAYERS, 0.7F, 1.5F);
    }

    /**
     * Protection covers only the first landing. The tag is removed in both branches, so one fall
     * inside the window is absorbed and any later fall deals normal damage.
     */
    @SubscribeEvent
    public static void preventDashFallDamage(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        long end = player.getPersistentData().m_128454_(FALL_PROTECTION_TAG);
        // A stored end of 0 or less is treated as no protection.
        if (end > 0L && player.m_284548_().m_46467_() <= end) {
            event.setDamageMultiplier(0.0F);
            event.setCanceled(true);
            player.f_19789_ = 0.0F;
            player.getPersistentData().m_128473_(FALL_PROTECTION_TAG);
        } else {
            player.getPersistentData().m_128473_(FALL_PROTECTION_TAG);
        }
    }

    /**
     * Carries no payload; the request itself is the whole message, and the server works out
     * everything from the sender.
     */
    private record BodyFlickerPacket() {
        private static void encode(BodyFlickerPacket packet, FriendlyByteBuf buffer) {}
        private static BodyFlickerPacket decode(FriendlyByteBuf buffer) { return new BodyFlickerPacket(); }
        private static void handle(BodyFlickerPacket packet, Supplier<NetworkEvent.Context> context) {
            ServerPlayer player = context.get().getSender();
            // getSender can be null when the context has no server-side player, so activate runs
            // only for a real sender.
            if (player != null) activate(player);
            context.get().setPacketHandled(true);
        }
    }
}
