/*
 * Registers four villager professions, each with its own job-site point of interest built from one
 * workstation block. Both use deferred registers, which register(bus) attaches to an event bus.
 */
package com.galdetra;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

final class SageVillagers {
    private static final DeferredRegister<PoiType> JOB_SITES = DeferredRegister.create(ForgeRegistries.POI_TYPES, "galdetra");
    private static final DeferredRegister<VillagerProfession> PROFESSIONS = DeferredRegister.create(ForgeRegistries.VILLAGER_PROFESSIONS, "galdetra");
    static final RegistryObject<VillagerProfession> ENDERMAN = profession("enderman_sage", Blocks.f_50265_, SoundEvents.f_11889_);
    static final RegistryObject<VillagerProfession> CREEPER = profession("creeper_sage", Blocks.f_50077_, SoundEvents.f_12569_);
    static final RegistryObject<VillagerProfession> WOLF = profession("wolf_sage", Blocks.f_50453_, SoundEvents.f_12617_);
    static final RegistryObject<VillagerProfession> AXOLOTL = profession("axolotl_sage", Blocks.f_50386_, SoundEvents.f_144065_);

    private SageVillagers() {}

    /**
     * The job site accepts every block state of the workstation, with one ticket and valid range
     * 1. The key is built from the job site's id at once, so both profession predicates match only
     * that job site. The profession has no requested items and no secondary blocks.
     */
    private static RegistryObject<VillagerProfession> profession(String id, Block workstation, SoundEvent workSound) {
        RegistryObject<PoiType> jobSite = JOB_SITES.register(id, () -> new PoiType(
            Set.copyOf(workstation.m_49965_().m_61056_()), 1, 1));
        ResourceKey<PoiType> key = ResourceKey.m_135785_(Registries.f_256805_, jobSite.getId());
        return PROFESSIONS.register(id, () -> new VillagerProfession(id,
            holder -> holder.m_203565_(key), holder -> holder.m_203565_(key), ImmutableSet.of(), ImmutableSet.of(), workSound));
    }

    static void register(IEventBus bus) {
        // Without this call, neither the job sites nor the professions are ever registered.
        JOB_SITES.register(bus);
        PROFESSIONS.register(bus);
    }
}
