/*
 * Carries per-player eye position settings and ability loadout JSON over one Forge network
 * channel. Clients send Edit and LoadoutEdit to the server. The server stores eye settings in the
 * player's persistent data under KEY and pushes Sync to the player and every tracking client, and
 * it answers a valid loadout save with an acknowledging LoadoutSync. Login, respawn, dimension
 * change and start-of-tracking events resend current settings, and Clone copies both kinds of data
 * to the new player entity. register must run before any send so the four message types exist on
 * the channel.
 */
package com.galdetra;

import com.mojang.logging.LogUtils;
import com.galdetra.client.AbilityLoadout;
import com.galdetra.client.PlayerEyePositions;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class EyePositionNetwork {
    private static final String KEY = "galdetra:eye_position";

    /**
     * Both sides must report exactly the version string "5"; the channel refuses a peer with any
     * other string.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("galdetra", "eye_position"))
            .networkProtocolVersion(() -> "5").clientAcceptedVersions("5"::equals).serverAcceptedVersions("5"::equals).simpleChannel();

    private record Edit(EyePositionSettings settings) {
    }

    private record Sync(UUID player, EyePositionSettings settings) {
    }

    private record LoadoutEdit(String json) {
    }

    /**
     * acknowledgement true marks an empty-JSON reply to a save; false marks the full world JSON
     * pushed at login.
     */
    private record LoadoutSync(String json, boolean acknowledgement) {
    }

    public static void saveLoadouts(String json) {
        CHANNEL.sendToServer(new LoadoutEdit(json));
    }

    public static void register() {
        // Message ids are 2, 3, 0 and 1 in registration order, and each must stay unique on the
        // channel. Loadout JSON is limited to 262,144 characters both when written and when read.
        CHANNEL.messageBuilder(LoadoutEdit.class, 2, NetworkDirection.PLAY_TO_SERVER)
                .encoder((packet, buffer) -> buffer.m_130072_(packet.json(), 262_144))
                .decoder(buffer -> new LoadoutEdit(buffer.m_130136_(262_144)))
                .consumerMainThread((packet, context) -> {
                    ServerPlayer player = context.get().getSender();
                    if (player != null) {
                        try {
                            // If saveWorld throws a RuntimeException, a warning is logged with the
                            // player's UUID and no LoadoutSync is sent, so the client gets no
                            // acknowledgement.
                            AbilityLoadoutSettings.saveWorld(player, packet.json());
                            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new LoadoutSync("", true));
                        } catch (RuntimeException invalid) {
                            LogUtils.getLogger().warn("Rejected invalid ability loadouts for {}", player.m_20148_());
                        }
                    }
                    // Marked handled on every path, including a null sender and a rejected save.
                    context.get().setPacketHandled(true);
                }).add();
        CHANNEL.messageBuilder(LoadoutSync.class, 3, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buffer) -> {
                    buffer.m_130072_(packet.json(), 262_144);
                    buffer.writeBoolean(packet.acknowledgement());
                })
                .decoder(buffer -> new LoadoutSync(buffer.m_130136_(262_144), buffer.readBoolean()))
                .consumerMainThread((packet, context) -> {
                    // DistExecutor runs the client handler only on the client distribution,
                    // keeping client classes out of a dedicated server.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AbilityLoadout.receiveWorld(
                            packet.json(), packet.acknowledgement()));
                    context.get().setPacketHandled(true);
                }).add();
        CHANNEL.messageBuilder(Edit.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder((packet, buffer) -> packet.settings.encode(buffer))
                .decoder(buffer -> new Edit(EyePositionSettings.decode(buffer)))
                .consumerMainThread((packet, context) -> {
                    ServerPlayer player = context.get().getSender();
                    // decode already passed the values through the EyePositionSettings
                    // constructor, so the comparison uses rounded values. Sending leftX 1.1
                    // arrives as 1.0, and if 1.0 is already stored, nothing is written or
                    // broadcast.
                    if (player != null && !get(player).equals(packet.settings)) {
                        player.getPersistentData().m_128365_(KEY, packet.settings.save());
                        broadcast(player);
                    }
                    context.get().setPacketHandled(true);
                }).add();
        CHANNEL.messageBuilder(Sync.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buffer) -> {
                    // Writes the UUID before the settings; the decoder below reads them in that
                    // same order.
                    buffer.m_130077_(packet.player);
                    packet.settings.encode(buffer);
                })
                .decoder(buffer -> new Sync(buffer.m_130259_(), EyePositionSettings.decode(buffer)))
                .consumerMainThread((packet, context) -> {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PlayerEyePositions.update(
                            packet.player, packet.settings));
                    context.get().setPacketHandled(true);
                }).add();
    }

    public static EyePositionSettings get(Player player) {
        return EyePositionSettings.load(player.getPersistentData().m_128469_(KEY));
    }

    public static void save(EyePositionSettings settings) {
        CHANNEL.sendToServer(new Edit(settings));
    }

    private static void broadcast(ServerPlayer player) {
        // Goes to the player and every client tracking that player, and always carries the stored
        // value read back through get rather than an incoming packet.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new Sync(player.m_20148_(), get(player)));
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // At login the player and its trackers get the eye settings, and the player alone gets
            // the full loadout JSON with acknowledgement false.
            broadcast(player);
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new LoadoutSync(AbilityLoadoutSettings.worldJson(player), false));
        }
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        // A newly tracked player's stored settings go only to the observer; targets that are not
        // players are skipped.
        if (event.getEntity() instanceof ServerPlayer observer
                && event.getTarget() instanceof Player target) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer),
                    new Sync(target.m_20148_(), get(target)));
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Copies the original entity's settings through load and save, so the new entity holds
        // sanitized values, then leaves loadout copying to AbilityLoadoutSettings.cloneWorld.
        event.getEntity().getPersistentData().m_128365_(KEY, get(event.getOriginal()).save());
        AbilityLoadoutSettings.cloneWorld(event.getOriginal(), event.getEntity());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawn and dimension change both resend the stored settings to the player and its
        // trackers.
        if (event.getEntity() instanceof ServerPlayer player) broadcast(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) broadcast(player);
    }
}
