/*
 * Declares eight mission gear items and one projectile entity type through Forge deferred
 * registers. Each item goes through item(), which registers a MissionGearItem of the given kind
 * and records it by id. register hands both deferred registers to the mod event bus. items()
 * resolves the recorded entries in declaration order, and language() supplies the English display
 * names for the same ids.
 */
package com.galdetra;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registers the mission gear items and their shared projectile entity. */
public final class ShinobiMissionGear {
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "galdetra");
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "galdetra");
    /**
     * Static fields initialize in textual order, so this map must be declared above the item
     * fields: item() writes to it while those fields initialize. Because it is a LinkedHashMap, it
     * keeps the order in which the items are declared.
     */
    private static final Map<String, RegistryObject<Item>> ENTRIES = new LinkedHashMap<>();

    /**
     * Each id passed here must match the suffix of its key in language().
     */
    public static final RegistryObject<Item> TRIPWIRE_ALARM = item("tripwire_alarm", MissionGearItem.Kind.ALARM);
    public static final RegistryObject<Item> WIRE_SNARE = item("wire_snare", MissionGearItem.Kind.SNARE);
    public static final RegistryObject<Item> CHAKRA_TEST_PAPER = item("chakra_test_paper", MissionGearItem.Kind.PAPER);
    public static final RegistryObject<Item> DOUSING_BOMB = item("dousing_bomb", MissionGearItem.Kind.WATER);
    public static final RegistryObject<Item> WEAPON_POISON_KIT = item("weapon_poison_kit", MissionGearItem.Kind.POISON);
    public static final RegistryObject<Item> SIGNAL_FLARE = item("signal_flare", MissionGearItem.Kind.FLARE);
    public static final RegistryObject<Item> BREATHING_REED = item("breathing_reed", MissionGearItem.Kind.REED);
    public static final RegistryObject<Item> SEALED_SUPPLY_SCROLL = item("sealed_supply_scroll", MissionGearItem.Kind.SUPPLY);
    /**
     * The builder runs lazily inside the supplier, and it gets the same id string as the registry
     * name.
     */
    public static final RegistryObject<EntityType<MissionGearProjectile>> PROJECTILE =
            ENTITIES.register("mission_gear_projectile", () -> EntityType.Builder.<MissionGearProjectile>m_20704_(
                    MissionGearProjectile::new, MobCategory.MISC).m_20699_(0.2F, 0.2F)
                    .m_20702_(16).m_20717_(1).m_20712_("mission_gear_projectile"));

    private ShinobiMissionGear() {}

    private static RegistryObject<Item> item(String id, MissionGearItem.Kind kind) {
        RegistryObject<Item> object = ITEMS.register(id, () -> new MissionGearItem(kind));
        ENTRIES.put(id, object);
        return object;
    }

    /**
     * Both registers must be attached here, or the items and the projectile are never registered.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        ENTITIES.register(bus);
    }

    /**
     * Each entry is resolved with get() at call time, so call this only after registration has
     * filled the registries.
     */
    public static List<Item> items() { return ENTRIES.values().stream().map(RegistryObject::get).toList(); }

    /**
     * Keys follow item.galdetra.<id> and entity.galdetra.<id>. Map.ofEntries rejects
     * duplicate keys and its iteration order is unspecified.
     */
    public static Map<String, String> language() {
        // Any key added here that is already present makes Map.ofEntries throw when it is called.
        return Map.ofEntries(
                Map.entry("item.galdetra.tripwire_alarm", "Tripwire Alarm"),
                Map.entry("item.galdetra.wire_snare", "Wire Snare"),
                Map.entry("item.galdetra.chakra_test_paper", "Chakra Test Paper"),
                Map.entry("item.galdetra.dousing_bomb", "Dousing Bomb"),
                Map.entry("item.galdetra.weapon_poison_kit", "Weapon Poison Kit"),
                Map.entry("item.galdetra.signal_flare", "Signal Flare"),
                Map.entry("item.galdetra.breathing_reed", "Breathing Reed"),
                Map.entry("item.galdetra.sealed_supply_scroll", "Sealed Supply Scroll"),
                Map.entry("entity.galdetra.mission_gear_projectile", "Mission Tool"));
    }
}
