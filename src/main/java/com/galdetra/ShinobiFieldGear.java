/*
 * Registers the mod's gear items and two entity types with Forge deferred registers under the
 * galdetra namespace, and keeps an ordered map of every item registered through entry(). The
 * RegistryObject fields are created during class initialization. The items and entities behind
 * them exist only after register(modBus) hooks both registers onto the mod bus and registration
 * runs. items() resolves the map in declaration order, language() supplies English names, and the
 * nested Attributes subscriber gives the training post entity its attributes.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BowlFoodItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ShinobiFieldGear {
        private ShinobiFieldGear() {}

        /**
         * ITEMS, ENTITIES and GEAR must stay above the public fields. Static initializers run top
         * to bottom, so tool(), consumable() and entry() would otherwise see a null register or
         * map.
         */
        private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "galdetra");
        private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "galdetra");
        /**
         * LinkedHashMap keeps insertion order, so items() lists gear in field order. Entity types
         * are never added to this map.
         */
        private static final Map<String, RegistryObject<Item>> GEAR = new LinkedHashMap<>();

        public static final RegistryObject<Item> SMOKE_BOMB = tool("smoke_bomb", ShinobiToolItem.Kind.SMOKE);
        public static final RegistryObject<Item> FLASH_BOMB = tool("flash_bomb", ShinobiToolItem.Kind.FLASH);
        public static final RegistryObject<Item> EXPLOSIVE_TAG = tool("explosive_tag", ShinobiToolItem.Kind.TAG);
        public static final RegistryObject<Item> SENBON = tool("senbon", ShinobiToolItem.Kind.SENBON);
        public static final RegistryObject<Item> POISONED_SENBON = tool("poisoned_senbon", ShinobiToolItem.Kind.POISONED_SENBON);
        public static final RegistryObject<Item> CALTROP_POUCH = tool("caltrop_pouch", ShinobiToolItem.Kind.CALTROPS);

        public static final RegistryObject<Item> FIELD_ANTIDOTE = consumable("field_antidote", ShinobiSupplyItem.Kind.ANTIDOTE);
        public static final RegistryObject<Item> FIELD_BANDAGE = consumable("field_bandage", ShinobiSupplyItem.Kind.BANDAGE);
        public static final RegistryObject<Item> SOLDIER_PILL = consumable("soldier_pill", ShinobiSupplyItem.Kind.SOLDIER_PILL);
        /**
         * The food effect lasts 20 * 6 = 120 ticks, six seconds, and is applied with probability
         * 1.0. It is passed as a supplier rather than created at this point.
         */
        public static final RegistryObject<Item> ICHIRAKU_RAMEN = entry("ichiraku_ramen", () -> new BowlFoodItem(new Item.Properties()
                        .m_41487_(1)
                        .m_41489_(new FoodProperties.Builder().m_38760_(10).m_38758_(0.8f)
                                        .effect(() -> new MobEffectInstance(GaldeTra.FOOD_RECOVERY.get(), 20 * 6), 1.0f)
                                        .m_38767_())));
        public static final RegistryObject<Item> TRAINING_POST = entry("training_post", TrainingPostItem::new);

        /**
         * Registered directly on ENTITIES rather than through entry(), so it never appears in GEAR
         * or items(). Its language key is listed by hand in language().
         */
        public static final RegistryObject<EntityType<ShinobiToolProjectile>> TOOL_PROJECTILE = ENTITIES.register("shinobi_tool_projectile",
                        () -> EntityType.Builder.<ShinobiToolProjectile>m_20704_(ShinobiToolProjectile::new, MobCategory.MISC)
                                        .m_20699_(0.18f, 0.18f).m_20702_(8).m_20717_(1)
                                        .m_20712_("shinobi_tool_projectile"));
        public static final RegistryObject<EntityType<TrainingPostEntity>> TRAINING_POST_ENTITY = ENTITIES.register("training_post",
                        () -> EntityType.Builder.<TrainingPostEntity>m_20704_(TrainingPostEntity::new, MobCategory.MISC)
                                        .m_20699_(0.60f, 1.975f).m_20702_(8).m_20717_(3)
                                        .m_20712_("training_post"));

        /**
         * Items must pass through here to appear in GEAR and items(). The supplier runs when the
         * deferred register fires, not at this call.
         */
        private static RegistryObject<Item> entry(String id, Supplier<Item> supplier) {
                RegistryObject<Item> item = ITEMS.register(id, supplier);
                GEAR.put(id, item);
                return item;
        }

        private static RegistryObject<Item> tool(String id, ShinobiToolItem.Kind kind) {
                return entry(id, () -> new ShinobiToolItem(kind));
        }

        private static RegistryObject<Item> consumable(String id, ShinobiSupplyItem.Kind kind) {
                return entry(id, () -> new ShinobiSupplyItem(kind));
        }

        /**
         * Must be called on the mod bus before registry events fire; without it, no RegistryObject
         * here ever resolves.
         */
        public static void register(IEventBus modBus) {
                ITEMS.register(modBus);
                ENTITIES.register(modBus);
        }

        /**
         * get() throws before registration, so call this only after the items exist. The returned
         * list is unmodifiable.
         */
        public static List<Item> items() {
                List<Item> list = new ArrayList<>();
                GEAR.values().forEach(item -> list.add(item.get()));
                return List.copyOf(list);
        }

        /**
         * Keys follow item.galdetra.<id> and entity.galdetra.<id> and must match the
         * registered ids. Map.ofEntries throws on a duplicate key.
         */
        public static Map<String, String> language() {
                // Lists all 11 item ids from GEAR plus both entity ids. An item added through
                // entry() without a line here gets no English name from this map.
                return Map.ofEntries(
                        Map.entry("item.galdetra.smoke_bomb", "Smoke Bomb"),
                        Map.entry("item.galdetra.flash_bomb", "Flash Bomb"),
                        Map.entry("item.galdetra.explosive_tag", "Explosive Tag"),
                        Map.entry("item.galdetra.senbon", "Senbon"),
                        Map.entry("item.galdetra.poisoned_senbon", "Poisoned Senbon"),
                        Map.entry("item.galdetra.caltrop_pouch", "Caltrop Pouch"),
                        Map.entry("item.galdetra.field_antidote", "Field Antidote"),
                        Map.entry("item.galdetra.field_bandage", "Field Bandage"),
                        Map.entry("item.galdetra.soldier_pill", "Military Rations Pill"),
                        Map.entry("item.galdetra.ichiraku_ramen", "Ichiraku Ramen"),
                        Map.entry("item.galdetra.training_post", "Training Post"),
                        Map.entry("entity.galdetra.training_post", "Training Post"),
                        Map.entry("entity.galdetra.shinobi_tool_projectile", "Shinobi Tool"));
        }

        /**
         * Listens on the mod bus, where EntityAttributeCreationEvent is posted. A living entity
         * type needs its attributes supplied through this event.
         */
        @Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD)
        public static final class Attributes {
                @SubscribeEvent
                public static void register(EntityAttributeCreationEvent event) {
                        event.put(TRAINING_POST_ENTITY.get(), LivingEntity.m_21183_().m_22265_());
                }
        }
}
