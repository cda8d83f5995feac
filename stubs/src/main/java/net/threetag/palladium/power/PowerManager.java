// Stand-in for the Palladium mod: net.threetag.palladium.power.PowerManager, as the mod uses it. Not the real class.
package net.threetag.palladium.power;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.threetag.palladium.accessory.Accessory;
import net.threetag.palladium.entity.FlightHandler;

/**
 * The power definitions, read from data/NAMESPACE/palladium/powers/NAME.json on the class path (id NAMESPACE:NAME;
 * JSON format in Power), and each living entity's PowerHandler. The accessories of data/NAMESPACE/palladium/accessories
 * are read with them (see Accessory.load).
 */
public class PowerManager {
    private static final PowerManager INSTANCE = new PowerManager();
    private static final Map<LivingEntity, PowerHandler> HANDLERS = new WeakHashMap<>();
    private Map<ResourceLocation, Power> powers;

    static { net.threetag.palladium.Palladium.init(); }

    /** Server and client share the one set of definitions in this single process. */
    public static PowerManager getInstance(Level level) { return INSTANCE; }

    public static Optional<PowerHandler> getPowerHandler(LivingEntity entity) {
        if (entity == null) return Optional.empty();
        return Optional.of(HANDLERS.computeIfAbsent(serverCopy(entity), PowerHandler::new));
    }

    /** The client's copy of an entity sees the powers the server syncs to it: in this one process, its server entity's own. */
    private static LivingEntity serverCopy(LivingEntity entity) {
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null || entity.m_9236_() == null || !entity.m_9236_().f_46443_) return entity;
        for (net.minecraft.server.level.ServerLevel level : server.m_129785_())
            if (level.m_8791_(entity.m_20148_()) instanceof LivingEntity same) return same;
        return entity;
    }

    /** Ticks the entity's power handler; called once per entity tick. */
    public static void tick(LivingEntity entity) {
        getPowerHandler(entity).ifPresent(PowerHandler::tick);
        if (entity instanceof Player) FlightHandler.get(entity).tick();
    }

    public Power getPower(ResourceLocation id) { return id == null ? null : getPowers().get(id); }

    public Map<ResourceLocation, Power> getPowers() {
        if (powers == null) reload();
        return Collections.unmodifiableMap(powers);
    }

    public Collection<ResourceLocation> getPowerIds() { return getPowers().keySet(); }

    /** (Re)reads every power definition; holders of replaced definitions become invalid and are re-collected. */
    public synchronized void reload() {
        Map<ResourceLocation, Power> loaded = new LinkedHashMap<>();
        try {
            // The class path roots that hold a data folder or a pack.mcmeta (a jar need not list its folders).
            Set<URI> roots = new LinkedHashSet<>();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            for (String marker : new String[] {"data", "pack.mcmeta"}) {
                for (URL url : Collections.list(loader.getResources(marker))) {
                    String s = url.toString();
                    roots.add(URI.create(s.substring(0, s.length() - marker.length())));
                }
            }
            List<Path> data = new ArrayList<>();
            for (URI root : roots) {
                if ("jar".equals(root.getScheme())) {
                    FileSystem fs;
                    try { fs = FileSystems.newFileSystem(root, Map.of()); } catch (java.nio.file.FileSystemAlreadyExistsException e) { fs = FileSystems.getFileSystem(root); }
                    data.add(fs.getPath("/data"));
                } else data.add(Paths.get(root).resolve("data"));
            }
            for (Path dir : data) scan(dir, "powers", (id, json) -> loaded.put(id, Power.fromJSON(id, json)));
            for (Path dir : data) scan(dir, "accessories", Accessory::load);
        } catch (Exception e) {
            throw new IllegalStateException("Could not load Palladium powers", e);
        }
        if (powers != null) powers.values().forEach(Power::invalidate);
        powers = loaded;
    }

    /** Hands each data/NAMESPACE/palladium/FOLDER/NAME.json under data to the reader as NAMESPACE:NAME; an invalid one is skipped. */
    private static void scan(Path data, String folder, BiConsumer<ResourceLocation, JsonObject> reader) throws IOException {
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                Path dir = ns.resolve("palladium").resolve(folder);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                        String rel = dir.relativize(file).toString().replace('\\', '/');
                        if (!rel.endsWith(".json")) continue;
                        ResourceLocation id = new ResourceLocation(ns.getFileName().toString().replace("/", ""), rel.substring(0, rel.length() - 5));
                        try (InputStream in = Files.newInputStream(file)) {
                            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                            reader.accept(id, json);
                        } catch (RuntimeException e) {
                            System.err.println("[Palladium] Skipping invalid " + folder + " entry " + id + ": " + e);
                        }
                    }
                }
            }
        }
    }
}
