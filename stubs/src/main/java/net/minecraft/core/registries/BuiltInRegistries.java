// Stand-in for Minecraft 1.20.1: net.minecraft.core.registries.BuiltInRegistries, as the mod uses it. Not the real class.
// Also the game's bootstrap: when the registries are first used, the vanilla entries register (before any mod's), and the
// damage types are made, the vanilla ones (with their vanilla tags) and those of data/<ns>/damage_type/*.json of the mods on the class path.
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

public class BuiltInRegistries {
    private static final Map<ResourceLocation, MappedRegistry<?>> ALL = new ConcurrentHashMap<>();
    /** The registry for a registry key, made empty on first use; DeferredRegister/RegisterEvent fill it. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<? extends T>> key) {
        return (Registry<T>) ALL.computeIfAbsent(key.m_135782_(), k -> new MappedRegistry<>((ResourceKey) key));
    }
    public static final Registry<net.minecraft.world.entity.EntityType<?>> f_256780_ = registry(Registries.f_256939_);

    static {
        for (Class<?> vanilla : new Class<?>[] {net.minecraft.world.effect.MobEffects.class, net.minecraft.world.level.block.Blocks.class,
                net.minecraft.world.item.Items.class, net.minecraft.world.entity.EntityType.class, net.minecraft.world.entity.ai.village.poi.PoiTypes.class}) {
            try { Class.forName(vanilla.getName(), true, vanilla.getClassLoader()); } // each registers its entries as it loads
            catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
        }
        Registry<DamageType> damageTypes = registry(Registries.f_268580_);
        DamageTypes.bootstrap((key, type) -> Registry.m_122965_(damageTypes, key.m_135782_(), type));
        net.minecraft.tags.DamageTypeTags.bind((MappedRegistry<DamageType>) damageTypes);
        ResourceManager.data("damage_type", (id, json) ->
                Registry.m_122965_(damageTypes, id, new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat())));
    }
}
