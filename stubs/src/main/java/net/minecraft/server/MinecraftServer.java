// Stand-in for Minecraft 1.20.1: net.minecraft.server.MinecraftServer, as the mod uses it: its levels by dimension key,
// its players, its command dispatcher, its scoreboard and tick count; everything runs on the calling thread. Not the real class.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;

public class MinecraftServer implements java.util.concurrent.Executor {
    private static final ResourceKey<Level> OVERWORLD = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ResourceManager resources = ResourceManager.classpath(PackType.SERVER_DATA);
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final long seed = new java.util.Random().nextLong();
    private int tickCount;
    private com.mojang.authlib.GameProfile singleplayerProfile;
    private boolean pvp = true;
    private final java.nio.file.Path worldDir;
    /** A server whose world folder is a fresh temporary folder. */
    public MinecraftServer() { this(tempWorld()); }
    public MinecraftServer(java.nio.file.Path worldDir) { this.worldDir = worldDir; makeDimensions(); }
    /** As the game's start does: a level (with its key and dimension type) per data/<ns>/dimension/*.json of the mods on the
     *  class path; the overworld is made by the host. Their generator settings are not read: no terrain is generated. */
    private void makeDimensions() {
        net.minecraft.server.packs.resources.ResourceManager.list(PackType.SERVER_DATA, "dimension", ".json").forEach((file, resource) -> {
            try (java.io.Reader in = resource.m_215508_()) {
                String path = file.m_135815_();
                ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(file.m_135827_(), path.substring("dimension/".length(), path.length() - 5)));
                String type = com.google.gson.JsonParser.parseReader(in).getAsJsonObject().get("type").getAsString();
                new ServerLevel(this, key, null, net.minecraft.world.level.dimension.DimensionType.byId(new ResourceLocation(type)));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
    }
    private static java.nio.file.Path tempWorld() {
        try { return java.nio.file.Files.createTempDirectory("world"); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
    }
    public java.nio.file.Path m_129843_(net.minecraft.world.level.storage.LevelResource resource) { return worldDir.resolve(resource.m_78187_()).normalize(); }
    /** Adds a level (ServerLevel's constructor does this). */
    public void addLevel(ServerLevel level) { levels.put(level.m_46472_(), level); }
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel m_129783_() { return levels.get(OVERWORLD); }
    public Iterable<ServerLevel> m_129785_() { return Collections.unmodifiableCollection(levels.values()); }
    public Set<ResourceKey<Level>> m_129784_() { return Collections.unmodifiableSet(levels.keySet()); }
    public PlayerList m_6846_() { return playerList; }
    public Commands m_129892_() { return commands; }
    public ServerScoreboard m_129896_() { return scoreboard; }
    public GameProfileCache m_129927_() { return profileCache; }
    public ResourceManager m_177941_() { return resources; }
    /** The world seed every level shares. */
    public long worldSeed() { return seed; }
    public int m_129921_() { return tickCount; }
    /** Permission level of a profile: 4 for the single-player host (who may cheat) and for operators, else 0. */
    public int m_129944_(com.mojang.authlib.GameProfile profile) { return profile.equals(singleplayerProfile) || playerList.m_11303_(profile) ? 4 : 0; }
    /** The host of this (single-player) server; the first player to log in becomes it unless one is set. */
    public void setSingleplayerProfile(com.mojang.authlib.GameProfile profile) { singleplayerProfile = profile; }
    public com.mojang.authlib.GameProfile getSingleplayerProfile() { return singleplayerProfile; }
    public boolean m_129799_() { return pvp; }
    public boolean m_18695_() { return true; }
    /** Runs a task at the start of the next tick. */
    @Override public void execute(Runnable task) { tasks.add(task); }
    /** One server tick: queued tasks, the tick count, then every level's tick, inside Forge's server and level tick events. */
    public void m_5705_(BooleanSupplier hasTimeLeft) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, hasTimeLeft, this));
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        tickCount++;
        m_5703_(hasTimeLeft);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, hasTimeLeft, this));
    }
    public void m_5703_(BooleanSupplier hasTimeLeft) {
        for (ServerLevel level : new java.util.ArrayList<>(levels.values())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, hasTimeLeft));
            level.m_8793_(hasTimeLeft);
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, hasTimeLeft));
        }
    }
}
