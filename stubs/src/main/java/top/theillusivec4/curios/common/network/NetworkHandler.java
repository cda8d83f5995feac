// Stand-in for Curios API 5 (Forge 1.20.1): its network channel, as the stand-in inventories use it. Not the real class.
// The server sends an entity's curios (slot modifiers and stacks) to the clients that see it when they change, when a player
// logs in or respawns (to him) and when he starts tracking another player (to him); the client's copy of the entity takes them.
package top.theillusivec4.curios.common.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.common.capability.CurioInventory;

public final class NetworkHandler {
    public static final SimpleChannel INSTANCE = NetworkRegistry.ChannelBuilder.named(new ResourceLocation(CuriosApi.MODID, "main"))
            .networkProtocolVersion(() -> "1").clientAcceptedVersions("1"::equals).serverAcceptedVersions("1"::equals).simpleChannel();

    /** The entity's whole curios inventory, by its entity id. */
    public record SyncCurios(int entityId, CompoundTag curios) {}

    static {
        INSTANCE.messageBuilder(SyncCurios.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buf) -> buf.m_130130_(message.entityId()).m_130079_(message.curios()))
                .decoder(buf -> new SyncCurios(buf.m_130242_(), buf.m_130260_()))
                .consumerMainThread((message, context) -> {
                    net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.m_91087_().f_91073_;
                    if (level != null && level.m_6815_(message.entityId()) instanceof LivingEntity living)
                        CuriosApi.getCuriosInventory(living).ifPresent(inventory -> ((CurioInventory) inventory).readTag(message.curios()));
                }).add();
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) sync(p, p); });
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) sync(p, p); });
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.StartTracking e) -> {
            if (e.getEntity() instanceof ServerPlayer p && e.getTarget() instanceof net.minecraft.world.entity.player.Player other) sync(other, p);
        });
    }

    private NetworkHandler() {}

    /** Starts the channel and its listeners (the curios API does at its first use). */
    public static void register() {}

    /** Sends the entity's curios to the clients that see it (a server entity's only). */
    public static void sync(LivingEntity entity) {
        if (entity.m_9236_() != null && !entity.m_9236_().f_46443_)
            INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), message(entity));
    }

    private static void sync(LivingEntity entity, ServerPlayer to) { INSTANCE.send(PacketDistributor.PLAYER.with(() -> to), message(entity)); }

    private static SyncCurios message(LivingEntity entity) {
        return new SyncCurios(entity.m_19879_(), CuriosApi.getCuriosInventory(entity).map(inventory -> ((CurioInventory) inventory).writeTag()).orElseGet(CompoundTag::new));
    }
}
