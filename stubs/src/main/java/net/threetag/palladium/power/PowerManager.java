// Stand-in for the Palladium mod: net.threetag.palladium.power.PowerManager, as the mod uses it. Not the real class.
package net.threetag.palladium.power;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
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

    static {
        net.threetag.palladium.Palladium.init();
        // an entity's powers (their abilities' state and energy bars) are saved with it and read back when it loads
        net.minecraftforge.common.capabilities.CapabilityDispatcher.attach(new ResourceLocation("palladium", "powers"),
                new net.minecraftforge.common.capabilities.CapabilityDispatcher.Attachment() {
                    @Override public net.minecraft.nbt.CompoundTag serializeNBT(net.minecraft.world.entity.Entity entity) {
                        PowerHandler handler = entity instanceof LivingEntity living ? HANDLERS.get(living) : null;
                        return handler == null ? null : handler.toNBT();
                    }
                    @Override public void deserializeNBT(net.minecraft.world.entity.Entity entity, net.minecraft.nbt.CompoundTag tag) {
                        if (entity instanceof LivingEntity living) getPowerHandler(living).ifPresent(handler -> handler.fromNBT(tag));
                    }
                });
    }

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
            scan("powers", (id, json) -> loaded.put(id, Power.fromJSON(id, json)));
            scan("accessories", Accessory::load);
        } catch (Exception e) {
            throw new IllegalStateException("Could not load Palladium powers", e);
        }
        if (powers != null) powers.values().forEach(Power::invalidate);
        powers = loaded;
    }

    /** Hands each data/NAMESPACE/palladium/FOLDER/NAME.json of the class path to the reader as NAMESPACE:NAME; an invalid one is skipped. */
    private static void scan(String folder, BiConsumer<ResourceLocation, JsonObject> reader) {
        String prefix = "palladium/" + folder + "/";
        ResourceManager.list(PackType.SERVER_DATA, "palladium/" + folder, ".json").forEach((file, resource) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring(prefix.length(), path.length() - 5));
            try (Reader in = resource.m_215508_()) {
                reader.accept(id, JsonParser.parseReader(in).getAsJsonObject());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (RuntimeException e) {
                System.err.println("[Palladium] Skipping invalid " + folder + " entry " + id + ": " + e);
            }
        });
    }
}
