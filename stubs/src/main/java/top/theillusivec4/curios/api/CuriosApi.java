// Stand-in for Curios API 5 (Forge 1.20.1): top.theillusivec4.curios.api.CuriosApi, as the mod uses it. Not the real class.
// Each living entity's curios inventory, kept here. Slot sizes come from a curios/slots/<id>.json
// ("size") under a loaded mod's data (or curios'), else 1; the slots an entity type starts with from
// the curios/entities/*.json files ({"entities": [TYPE...], "slots": [ID...]}). Inventories tick on
// LivingTickEvent and drop by their items' drop rules on LivingDropsEvent. An item that is not a curio item goes
// in a slot when the item tag curios:<slot> (data/curios/tags/items/<slot>.json) holds it, as in the game.
package top.theillusivec4.curios.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.capability.CurioInventory;

public final class CuriosApi {
    public static final String MODID = "curios";
    private static final Map<LivingEntity, CurioInventory> INVENTORIES = new WeakHashMap<>();
    private static final Map<String, Integer> SLOT_SIZES = new LinkedHashMap<>();
    private static Set<String> namespaces;
    private static Map<String, Set<String>> entitySlots;

    static {
        // the curios inventory is a capability of its wearer, saved with him (his data file) and read back when he loads
        net.minecraftforge.common.capabilities.CapabilityDispatcher.attach(new net.minecraft.resources.ResourceLocation(MODID, "inventory"),
                new net.minecraftforge.common.capabilities.CapabilityDispatcher.Attachment() {
                    @Override public net.minecraft.nbt.CompoundTag serializeNBT(net.minecraft.world.entity.Entity entity) {
                        CurioInventory inventory = INVENTORIES.get(entity);
                        return inventory == null ? null : inventory.writeTag();
                    }
                    @Override public void deserializeNBT(net.minecraft.world.entity.Entity entity, net.minecraft.nbt.CompoundTag tag) {
                        if (entity instanceof LivingEntity living) INVENTORIES.computeIfAbsent(living, CurioInventory::new).readTag(tag);
                    }
                });
        top.theillusivec4.curios.common.network.NetworkHandler.register(); // the server syncs each entity's curios to the clients that see it
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingEvent.LivingTickEvent.class, event -> {
            CurioInventory inventory = INVENTORIES.get(event.getEntity());
            if (inventory != null) inventory.tick();
        });
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingDropsEvent.class, event -> {
            CurioInventory inventory = INVENTORIES.get(event.getEntity());
            if (inventory != null) inventory.dropOnDeath(event);
        });
    }

    private CuriosApi() {}

    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity livingEntity) {
        if (livingEntity == null) return LazyOptional.empty();
        CurioInventory inventory = INVENTORIES.computeIfAbsent(livingEntity, CurioInventory::new);
        return LazyOptional.of(() -> inventory);
    }

    /** Whether the stack may go in that slot: a curio item that accepts it, or an item in the data's curios:<slot> item tag. */
    public static boolean isStackValid(SlotContext slotContext, ItemStack stack) {
        return stack.m_41720_() instanceof ICurioItem curio ? curio.canEquip(slotContext, stack)
                : stack.m_204117_(net.minecraft.tags.TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256913_, new net.minecraft.resources.ResourceLocation("curios", slotContext.identifier())));
    }

    public static Set<String> getSlotIdentifiers() { return Collections.unmodifiableSet(SLOT_SIZES.keySet()); }

    public static int getSlotSize(String identifier) { return SLOT_SIZES.computeIfAbsent(identifier, CuriosApi::readSlotSize); }

    private static int readSlotSize(String identifier) {
        for (String namespace : namespaces()) {
            try (InputStream in = CuriosApi.class.getResourceAsStream("/data/" + namespace + "/curios/slots/" + identifier + ".json")) {
                if (in != null) return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().get("size").getAsInt();
            } catch (java.io.IOException | RuntimeException e) {
                throw new IllegalStateException("Cannot read curios slot " + identifier, e);
            }
        }
        return 1;
    }

    /** The slot ids the loaded mods' curios/entities data gives this entity type (by its registry id). */
    public static Set<String> entitySlotIds(EntityType<?> type) {
        if (entitySlots == null) entitySlots = readEntitySlots();
        return entitySlots.getOrDefault(String.valueOf(EntityType.m_20613_(type)), Set.of());
    }

    private static Map<String, Set<String>> readEntitySlots() {
        Map<String, Set<String>> slots = new LinkedHashMap<>();
        net.minecraft.server.packs.resources.ResourceManager.data("curios/entities", (id, json) -> {
            for (JsonElement entity : json.getAsJsonArray("entities"))
                for (JsonElement slot : json.getAsJsonArray("slots"))
                    slots.computeIfAbsent(entity.getAsString(), e -> new LinkedHashSet<>()).add(slot.getAsString());
        });
        return slots;
    }

    private static Set<String> namespaces() {
        if (namespaces != null) return namespaces;
        Set<String> found = new LinkedHashSet<>();
        Pattern modId = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
        try {
            Enumeration<URL> tomls = CuriosApi.class.getClassLoader().getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) try (InputStream in = tomls.nextElement().openStream()) {
                Matcher matcher = modId.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (matcher.find()) found.add(matcher.group(1));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read mods.toml", e);
        }
        found.add(MODID);
        return namespaces = found;
    }
}
