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
    public MinecraftServer(java.nio.file.Path worldDir) { this.worldDir = worldDir; loadData(); makeDimensions(); }
    /** As the game's start does: a level (with its key, dimension type and generator) per data/<ns>/dimension/*.json of the mods
     *  on the class path; the overworld is made by the host. No terrain is generated (a flat one has its layers). */
    private void makeDimensions() {
        ResourceManager.data("dimension", (id, json) -> {
            try {
                new ServerLevel(this, ResourceKey.m_135785_(Registries.f_256858_, id), generator(json.getAsJsonObject("generator")),
                        net.minecraft.world.level.dimension.DimensionType.byId(new ResourceLocation(json.get("type").getAsString())));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
    }
    /** As the game's data load does, from the data of the mods on the class path: the item and block tags
     *  (data/<ns>/tags/items|blocks/**.json, entries by id), and the biomes and structures of data/<ns>/worldgen/biome|structure
     *  (a structure of a type whose codec builds it from its settings; no other type is generated here). */
    private static void loadData() {
        bindTags("items", net.minecraft.core.registries.BuiltInRegistries.registry(Registries.f_256913_), net.minecraft.world.item.Item::tags);
        bindTags("blocks", net.minecraft.core.registries.BuiltInRegistries.registry(Registries.f_256747_), net.minecraft.world.level.block.Block::tags);
        var biomes = net.minecraft.core.registries.BuiltInRegistries.<net.minecraft.world.level.biome.Biome>registry(Registries.f_256952_);
        var structures = net.minecraft.core.registries.BuiltInRegistries.<net.minecraft.world.level.levelgen.structure.Structure>registry(Registries.f_256944_);
        var types = net.minecraft.core.registries.BuiltInRegistries.<net.minecraft.world.level.levelgen.structure.StructureType<?>>registry(Registries.f_256938_);
        ResourceManager.data("worldgen/biome", (id, json) -> { if (!biomes.m_7804_(id)) net.minecraft.core.Registry.m_122965_(biomes, id, new net.minecraft.world.level.biome.Biome()); });
        ResourceManager.data("worldgen/structure", (id, json) -> {
            var type = types.m_7745_(new ResourceLocation(json.get("type").getAsString()));
            if (!structures.m_7804_(id) && type != null && type.m_214007_() instanceof net.minecraft.world.level.levelgen.structure.Structure.Simple<?> codec)
                net.minecraft.core.Registry.m_122965_(structures, id, codec.factory().apply(new net.minecraft.world.level.levelgen.structure.Structure.StructureSettings()));
        });
    }
    private static <T> void bindTags(String folder, net.minecraft.core.Registry<T> registry, java.util.function.Function<T, Set<net.minecraft.tags.TagKey<T>>> tagsOf) {
        ResourceManager.data("tags/" + folder, (id, json) -> json.getAsJsonArray("values").forEach(value -> {
            T entry = registry.m_7745_(new ResourceLocation(value.getAsString()));
            if (entry != null) tagsOf.apply(entry).add(net.minecraft.tags.TagKey.m_203882_(registry.m_123023_(), id));
        }));
    }
    /** A dimension's generator from its settings: a flat one with its biome and layers, a noise one with a fixed biome source; null for other kinds. */
    private static net.minecraft.world.level.chunk.ChunkGenerator generator(com.google.gson.JsonObject generator) {
        String type = generator == null ? "" : generator.get("type").getAsString();
        com.google.gson.JsonObject source = generator == null ? null : generator.getAsJsonObject("biome_source");
        if (type.equals("minecraft:flat")) {
            com.google.gson.JsonObject settings = generator.getAsJsonObject("settings");
            java.util.List<net.minecraft.world.level.block.state.BlockState> layers = new java.util.ArrayList<>();
            if (settings.has("layers")) for (com.google.gson.JsonElement layer : settings.getAsJsonArray("layers")) {
                var block = net.minecraft.core.registries.BuiltInRegistries.<net.minecraft.world.level.block.Block>registry(Registries.f_256747_)
                        .m_7745_(new ResourceLocation(layer.getAsJsonObject().get("block").getAsString()));
                for (int i = layer.getAsJsonObject().get("height").getAsInt(); i > 0; i--) layers.add(block.m_49966_());
            }
            return new net.minecraft.world.level.levelgen.FlatLevelSource(net.minecraft.world.level.biome.BiomeSource.fixed(biome(settings.get("biome").getAsString())), layers);
        }
        if (type.equals("minecraft:noise") && source != null && source.get("type").getAsString().equals("minecraft:fixed"))
            return new net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator(net.minecraft.world.level.biome.BiomeSource.fixed(biome(source.get("biome").getAsString())));
        return null;
    }
    /** The biome of that id in the biome registry; a vanilla one the data names is registered as a plain biome. */
    private static net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome(String id) {
        var biomes = net.minecraft.core.registries.BuiltInRegistries.<net.minecraft.world.level.biome.Biome>registry(Registries.f_256952_);
        ResourceLocation at = new ResourceLocation(id);
        if (!biomes.m_7804_(at)) net.minecraft.core.Registry.m_122965_(biomes, at, new net.minecraft.world.level.biome.Biome());
        return biomes.m_246971_(ResourceKey.m_135785_(Registries.f_256952_, at));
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
