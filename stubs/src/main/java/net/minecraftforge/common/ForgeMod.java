// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.common.ForgeMod, as the mod uses it. Not the real class.
package net.minecraftforge.common;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryManager;
import net.minecraftforge.registries.RegistryObject;

/**
 * Forge's own registry entries. Forge is not loaded as a mod here, so they are registered when this class loads
 * (Player and LivingEntity add the attributes to their attribute suppliers).
 */
public class ForgeMod {
    public static final ResourceKey<Registry<FluidType>> FLUID_TYPES_KEY = ResourceKey.m_135788_(new ResourceLocation("forge", "fluid_type"));
    public static final RegistryObject<Attribute> SWIM_SPEED = register(ForgeRegistries.Keys.ATTRIBUTES, "swim_speed",
            () -> new RangedAttribute("forge.swim_speed", 1.0D, 0.0D, 1024.0D).m_22084_(true));
    public static final RegistryObject<Attribute> NAMETAG_DISTANCE = register(ForgeRegistries.Keys.ATTRIBUTES, "nametag_distance",
            () -> new RangedAttribute("forge.name_tag_distance", 64.0D, 0.0D, 64.0D).m_22084_(true));
    public static final RegistryObject<Attribute> ENTITY_GRAVITY = register(ForgeRegistries.Keys.ATTRIBUTES, "entity_gravity",
            () -> new RangedAttribute("forge.entity_gravity", 0.08D, -8.0D, 8.0D).m_22084_(true));
    public static final RegistryObject<Attribute> BLOCK_REACH = register(ForgeRegistries.Keys.ATTRIBUTES, "block_reach",
            () -> new RangedAttribute("forge.block_reach", 4.5D, 0.0D, 1024.0D).m_22084_(true));
    public static final RegistryObject<Attribute> ENTITY_REACH = register(ForgeRegistries.Keys.ATTRIBUTES, "entity_reach",
            () -> new RangedAttribute("forge.entity_reach", 3.0D, 0.0D, 1024.0D).m_22084_(true));
    public static final RegistryObject<Attribute> STEP_HEIGHT_ADDITION = register(ForgeRegistries.Keys.ATTRIBUTES, "step_height_addition",
            () -> new RangedAttribute("forge.step_height", 0.0D, -512.0D, 512.0D).m_22084_(true));
    /**
     * Only the description id is set on these fluid types, so they keep FluidType's defaults;
     * Forge's own water and lava types also set properties such as density, viscosity and
     * temperature.
     */
    public static final RegistryObject<FluidType> EMPTY_TYPE = register(FLUID_TYPES_KEY, "empty",
            () -> new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.air")));
    public static final RegistryObject<FluidType> WATER_TYPE = register(FLUID_TYPES_KEY, "water",
            () -> new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.water")));
    public static final RegistryObject<FluidType> LAVA_TYPE = register(FLUID_TYPES_KEY, "lava",
            () -> new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.lava")));

    private static <T> RegistryObject<T> register(ResourceKey<Registry<T>> registry, String name, Supplier<T> value) {
        ResourceLocation id = new ResourceLocation("forge", name);
        // The supplier runs right away, as ForgeMod initializes, whereas Forge's DeferredRegister
        // calls it only during the registry event.
        RegistryManager.ACTIVE.getOrCreate(registry).register(id, value.get());
        return RegistryObject.create(id, registry, "forge");
    }
}
