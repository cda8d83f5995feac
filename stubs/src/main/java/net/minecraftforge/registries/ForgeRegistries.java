// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.registries.ForgeRegistries, as the mod uses it. Not the real class.
// Each is a ForgeRegistry over the vanilla registry of the same key (BuiltInRegistries.registry), so both hold the same entries.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistries {
    public static final IForgeRegistry<net.minecraft.world.level.block.Block> BLOCKS = make(Keys.BLOCKS, "air");
    public static final IForgeRegistry<net.minecraft.world.level.material.Fluid> FLUIDS = make(Keys.FLUIDS, "empty");
    public static final IForgeRegistry<net.minecraft.world.item.Item> ITEMS = make(Keys.ITEMS, "air");
    public static final IForgeRegistry<net.minecraft.world.effect.MobEffect> MOB_EFFECTS = make(Keys.MOB_EFFECTS, null);
    public static final IForgeRegistry<net.minecraft.sounds.SoundEvent> SOUND_EVENTS = make(Keys.SOUND_EVENTS, null);
    public static final IForgeRegistry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPES = make(Keys.ENTITY_TYPES, "pig");
    public static final IForgeRegistry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPES = make(Keys.PARTICLE_TYPES, null);
    public static final IForgeRegistry<net.minecraft.world.inventory.MenuType<?>> MENU_TYPES = make(Keys.MENU_TYPES, null);
    public static final IForgeRegistry<net.minecraft.world.item.crafting.RecipeSerializer<?>> RECIPE_SERIALIZERS = make(Keys.RECIPE_SERIALIZERS, null);
    public static final IForgeRegistry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTES = make(Keys.ATTRIBUTES, null);
    public static final IForgeRegistry<net.minecraft.world.entity.ai.village.poi.PoiType> POI_TYPES = make(Keys.POI_TYPES, null);
    public static final IForgeRegistry<net.minecraft.world.entity.npc.VillagerProfession> VILLAGER_PROFESSIONS = make(Keys.VILLAGER_PROFESSIONS, "none");
    public static final IForgeRegistry<net.minecraft.world.level.levelgen.feature.Feature<?>> FEATURES = make(Keys.FEATURES, null);
    public static final IForgeRegistry<net.minecraft.world.level.levelgen.carver.WorldCarver<?>> WORLD_CARVERS = make(Keys.WORLD_CARVERS, null);

    static {
        // Vanilla registries without a field here that the mod registers into through RegisterEvent.
        RegistryManager.ACTIVE.getOrCreate(net.minecraft.core.registries.Registries.f_256976_);
    }
    static void init() {}

    private static <V> IForgeRegistry<V> make(ResourceKey<Registry<V>> key, String defaultKey) {
        // Forge's fields fetch registries that Forge has already created, whereas this stub
        // creates each ForgeRegistry itself on first use. The default key, such as air or pig, or
        // none when null, is given here.
        return RegistryManager.ACTIVE.getOrCreate(key, defaultKey == null ? null : new ResourceLocation("minecraft", defaultKey));
    }

    public static class Keys {
        public static final ResourceKey<Registry<net.minecraft.world.level.block.Block>> BLOCKS = key("block");
        public static final ResourceKey<Registry<net.minecraft.world.level.material.Fluid>> FLUIDS = key("fluid");
        public static final ResourceKey<Registry<net.minecraft.world.item.Item>> ITEMS = key("item");
        public static final ResourceKey<Registry<net.minecraft.world.effect.MobEffect>> MOB_EFFECTS = key("mob_effect");
        public static final ResourceKey<Registry<net.minecraft.sounds.SoundEvent>> SOUND_EVENTS = key("sound_event");
        public static final ResourceKey<Registry<net.minecraft.world.entity.EntityType<?>>> ENTITY_TYPES = key("entity_type");
        public static final ResourceKey<Registry<net.minecraft.core.particles.ParticleType<?>>> PARTICLE_TYPES = key("particle_type");
        public static final ResourceKey<Registry<net.minecraft.world.inventory.MenuType<?>>> MENU_TYPES = key("menu");
        public static final ResourceKey<Registry<net.minecraft.world.item.crafting.RecipeSerializer<?>>> RECIPE_SERIALIZERS = key("recipe_serializer");
        public static final ResourceKey<Registry<net.minecraft.world.entity.ai.attributes.Attribute>> ATTRIBUTES = key("attribute");
        public static final ResourceKey<Registry<net.minecraft.world.entity.ai.village.poi.PoiType>> POI_TYPES = key("point_of_interest_type");
        public static final ResourceKey<Registry<net.minecraft.world.entity.npc.VillagerProfession>> VILLAGER_PROFESSIONS = key("villager_profession");
        public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.feature.Feature<?>>> FEATURES = key("worldgen/feature");
        public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.carver.WorldCarver<?>>> WORLD_CARVERS = key("worldgen/carver");

        private static <T> ResourceKey<Registry<T>> key(String name) { return ResourceKey.m_135788_(new ResourceLocation("minecraft", name)); }
    }
}
