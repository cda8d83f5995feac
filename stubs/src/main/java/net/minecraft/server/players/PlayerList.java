// Stand-in for Minecraft 1.20.1: net.minecraft.server.players.PlayerList, as the mod uses it: the players online. Not the real class.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final java.util.Set<UUID> ops = new java.util.HashSet<>();
    public PlayerList(MinecraftServer server) { this.server = server; this.playerFactory = (level, profile) -> new ServerPlayer(server, level, profile); }
    /** The world's player data files, by UUID: what each player's save wrote when he left. */
    private final java.util.Map<UUID, net.minecraft.nbt.CompoundTag> playerData = new java.util.HashMap<>();
    /** A player logs in: his saved data, if he played here before, is read into him (in the level it names), then he joins the
     *  list (the first becomes the host), his level and the profile cache (the loader then posts Forge's login event). */
    public void placeNewPlayer(ServerPlayer player) {
        net.minecraft.nbt.CompoundTag saved = m_11224_(player);
        if (saved != null && saved.m_128441_("Dimension")) {
            net.minecraft.server.level.ServerLevel level = server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
                    net.minecraft.core.registries.Registries.f_256858_, new net.minecraft.resources.ResourceLocation(saved.m_128461_("Dimension"))));
            if (level != null) player.setServerLevel(level);
        }
        if (server.getSingleplayerProfile() == null) server.setSingleplayerProfile(player.m_36316_());
        players.add(player);
        server.m_129927_().m_10991_(player.m_36316_());
        player.m_284548_().m_8834_(player);
    }
    /** load: reads the player's data file into him; null when he has none. */
    public net.minecraft.nbt.CompoundTag m_11224_(ServerPlayer player) {
        net.minecraft.nbt.CompoundTag saved = playerData.get(player.m_20148_());
        if (saved != null) player.m_20258_(saved.m_6426_());
        return saved;
    }
    /** save: writes the player's data file (the player's save, as saveWithoutId). */
    protected void m_11277_(ServerPlayer player) { playerData.put(player.m_20148_(), player.m_20240_(new net.minecraft.nbt.CompoundTag())); }
    /** A player logs out: his data file is written, he leaves his level and the list. */
    public void m_11286_(ServerPlayer player) { m_11277_(player); player.m_9230_(); player.m_284548_().m_143261_(player, net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER); players.remove(player); }
    /** respawn: a new player for the same profile, with the old one's entity id, at the overworld's spawn, takes the old one's place
     *  (restoreFrom posts Forge's clone event), then Forge's respawn event. */
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) {
        players.remove(old);
        old.m_284548_().m_143261_(old, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        net.minecraft.server.level.ServerLevel level = server.m_129783_();
        ServerPlayer player = playerFactory.apply(level, old.m_36316_());
        player.m_20234_(old.m_19879_());
        player.m_9015_(old, keepEverything);
        player.m_7678_(level.m_220360_().m_123341_() + 0.5, level.m_220360_().m_123342_(), level.m_220360_().m_123343_() + 0.5, level.m_220361_(), 0.0F);
        level.m_8834_(player);
        players.add(player);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(player, keepEverything));
        return player;
    }
    /** How the server makes a player for a profile in a level (the stand-in loader makes its own, which keeps what the player is told). */
    public java.util.function.BiFunction<net.minecraft.server.level.ServerLevel, com.mojang.authlib.GameProfile, ServerPlayer> playerFactory;
    public void m_5749_(com.mojang.authlib.GameProfile profile) { ops.add(profile.getId()); }
    public boolean m_11303_(com.mojang.authlib.GameProfile profile) { return ops.contains(profile.getId()); }
    public List<ServerPlayer> m_11314_() { return Collections.unmodifiableList(players); }
    public ServerPlayer m_11259_(UUID id) { for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p; return null; }
    /** saveAll: writes every player's data file. */
    public void m_11302_() { players.forEach(this::m_11277_); }
}
