/*
 * Lets operators give mobs one of a fixed set of cosmetic wing styles and keeps each client's copy
 * of that choice current. On the server the style lives in the mob's persistent data under TAG.
 * set() writes or removes it and sends a Visual packet to every player tracking the mob.
 * tracking() sends the same packet to a player who starts seeing a mob later. The client handler
 * stores the style in CLIENT keyed by entity UUID, and style() reads that map on the client or the
 * persistent data on the server. register() must run before any packet is sent.
 */
package com.galdetra;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

/** Cosmetic wings applied to mobs by operators. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class NpcWings {
    /**
     * Persistent-data key for a mob's stored style; a missing key means no wings.
     */
    public static final String TAG = "galdetra:npc_wings";
    @SubscribeEvent public static void retiredMappings(MissingMappingsEvent event){
        // Only mappings whose key path matches exactly are ignored, so the world can load without
        // these registry entries.
        event.getMappings(ForgeRegistries.Keys.MOB_EFFECTS, "wings").stream().filter(m -> m.getKey().m_135815_().equals("wings")).forEach(m -> m.ignore());
        event.getMappings(ForgeRegistries.Keys.SOUND_EVENTS, "wings").stream().filter(m -> m.getKey().m_135815_().equals("item.wings.flying")).forEach(m -> m.ignore());
    }
    /**
     * Whitelist used by the command, by set() and by the client handler; "none" is accepted only
     * by set() and the command, and only as a removal.
     */
    public static final List<String> STYLES = List.of("angel", "parrot", "bat", "blue_butterfly", "dragon", "evil", "fairy", "monarch_butterfly", "slime", "fire");
    /**
     * Client-side cache of styles from packets, keyed by entity UUID; entries persist until
     * overwritten, removed or cleared by clearClient().
     */
    private static final Map<UUID, String> CLIENT = new HashMap<>();
    private record Visual(UUID entity, String style) {}
    /**
     * Protocol version "1" must match exactly on both sides for the channel to connect.
     */
    private static final SimpleChannel NET = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("galdetra", "npc_wings")).networkProtocolVersion(() -> "1").clientAcceptedVersions("1"::equals).serverAcceptedVersions("1"::equals).simpleChannel();
    public static void register(){
        NET.messageBuilder(Visual.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((m, b) -> {
                    b.m_130077_(m.entity);
                    // The style is written with a 32-character limit and read back with the same
                    // limit; the longest entry, "monarch_butterfly", is 17 characters.
                    b.m_130072_(m.style, 32);
                })
                .decoder(b -> new Visual(b.m_130259_(), b.m_130136_(32)))
                .consumerMainThread((m, context) -> {
                    // Any value outside STYLES, such as an empty string from a mob without the
                    // tag, removes the cached entry, which is how "none" reaches the client.
                    if (STYLES.contains(m.style)) {
                        CLIENT.put(m.entity, m.style);
                    } else {
                        CLIENT.remove(m.entity);
                    }
                    context.get().setPacketHandled(true);
                })
                .add();
    }
    /**
     * The client side reads the packet cache with "" as the default; the server side reads the
     * stored tag.
     */
    public static String style(Mob mob){ return mob.m_9236_().f_46443_ ? CLIENT.getOrDefault(mob.m_20148_(), "") : mob.getPersistentData().m_128461_(TAG); }
    /**
     * Returns -1 unless the mob is a SasukeEntity in its Susanoo phase. The checks run in order
     * and the first match wins: a boss profile's style, 1 for Itachi, 2 for Madara, 0 only for the
     * exact SASUKE type, and -1 for any other subclass.
     */
    public static int susanooStyle(Mob mob){
        if (!(mob instanceof SasukeEntity uchiha) || !uchiha.isSusanooPhase()) return -1;
        if (mob instanceof UchihaBossEntity boss) return boss.profile().style();
        if (mob instanceof ItachiEntity) return 1;
        if (mob instanceof MadaraEntity) return 2;
        return mob.m_6095_() == GaldeTra.SASUKE.get() ? 0 : -1;
    }
    public static void clearClient(){ CLIENT.clear(); }
    /**
     * Returns false on the client or for an unknown style. After the tag is stored or removed,
     * style(mob) reads it back, so set(mob,"none") sends the value of an absent tag, which clients
     * treat as removal.
     */
    public static boolean set(Mob mob, String style){
        if (mob.m_9236_().f_46443_ || !(style.equals("none") || STYLES.contains(style))) return false;
        if (style.equals("none")) mob.getPersistentData().m_128473_(TAG); else mob.getPersistentData().m_128359_(TAG, style);
        NET.send(PacketDistributor.TRACKING_ENTITY.with(() -> mob), new Visual(mob.m_20148_(), style(mob)));
        return true;
    }
    /**
     * set() reaches only players already tracking the mob, so a player who starts seeing it
     * afterwards gets the current style here.
     */
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking event){
        if (event.getEntity() instanceof ServerPlayer p && event.getTarget() instanceof Mob mob)
            NET.send(PacketDistributor.PLAYER.with(() -> p), new Visual(mob.m_20148_(), style(mob)));
    }
    @SubscribeEvent public static void commands(RegisterCommandsEvent event){
        // Requires permission level 2; tab completion offers every style plus "none".
        event.getDispatcher().register(Commands.m_82127_("npcwings").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                .then(Commands.m_82129_("style", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.m_82981_(Stream.concat(STYLES.stream(), Stream.of("none")), b))
                .executes(c -> {
                    String style = StringArgumentType.getString(c, "style");
                    // Free-text words are checked here so an unknown style reports an error and
                    // returns 0 before any mob is touched.
                    if (!STYLES.contains(style) && !style.equals("none")) { c.getSource().m_81352_(Component.m_237113_("Unknown wing style. Use tab completion for available styles.")); return 0; }
                    // Targets that are not mobs are skipped, and only successful set() calls are
                    // counted.
                    int count = 0; for (Entity e : EntityArgument.m_91461_(c, "targets")) if (e instanceof Mob mob && set(mob, style)) count++;
                    int changed = count;
                    // The copy above is needed because the message lambda can only capture an
                    // effectively final value.
                    c.getSource().m_288197_(() -> Component.m_237113_("Updated cosmetic wings on " + changed + " NPC(s)."), true); return changed;
                }))));
    }
}
