/*
 * Tracks which shinobi guards live in each village and the role each one holds, and spawns new
 * guards near villagers until the village reaches LIMIT. A villager tick that passes the 200-tick
 * gate and the hasNearbyPlayer check calls trySpawn. trySpawn keys the village through villageKey,
 * picks a role with nextSpecialization, sets a 600-tick cooldown and then tries up to 16 nearby
 * spots. The three maps are shared per-level state, read by load and written by m_7176_. died
 * removes a guard and pushes that village's next attempt 2400 ticks away.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class ShinobiVillageSpawning extends SavedData {
    /**
     * Three generalists plus one guard for each other role; for example, with four roles including
     * GENERALIST this is 3 + 3 = 6, which is exactly what nextSpecialization fills before it falls
     * back to GENERALIST.
     */
    static final int LIMIT = 3 + (ShinobiSpecialization.values().length - 1);

    /**
     * Village key, as returned by villageKey, mapped to the UUIDs of the guards counted as living
     * there; population reads this map.
     */
    private final Map<String, Set<UUID>> residents = new HashMap<>();
    /**
     * Role per guard UUID across all villages; every reader treats a missing entry as GENERALIST.
     */
    private final Map<UUID, ShinobiSpecialization> specializations = new HashMap<>();
    /**
     * Level time before which trySpawn skips a village; an absent key reads as 0, so there is no
     * wait.
     */
    private final Map<String, Long> nextAttempt = new HashMap<>();

    /**
     * Returns the per-level instance stored under the name galdetra_shinobi_villages, built by
     * load from saved tags or empty through the constructor.
     */
    static ShinobiVillageSpawning get(ServerLevel level) {
        return level.m_8895_().m_164861_(ShinobiVillageSpawning::load,
                ShinobiVillageSpawning::new, "galdetra_shinobi_villages");
    }

    static ShinobiVillageSpawning load(CompoundTag tag) {
        ShinobiVillageSpawning result = new ShinobiVillageSpawning();
        // 10 = compound tags, 8 = string tags
        ListTag villages = tag.m_128437_("villages", 10);
        for (int index = 0; index < villages.size(); index++) {
            CompoundTag village = villages.m_128728_(index);
            String key = village.m_128461_("key");
            Set<UUID> ids = new HashSet<>();
            ListTag stored = village.m_128437_("guards", 8);
            CompoundTag roles = village.m_128469_("roles");
            for (int guard = 0; guard < stored.size(); guard++) {
                try {
                    // A string that is not a valid UUID makes UUID.fromString throw
                    // IllegalArgumentException, so that one guard is skipped and the rest still
                    // load.
                    UUID id = UUID.fromString(stored.m_128778_(guard));
                    ids.add(id);
                    result.specializations.put(id, roles.m_128441_(id.toString())
                            ? ShinobiSpecialization.fromId(roles.m_128461_(id.toString()))
                            : ShinobiSpecialization.GENERALIST);
                } catch (IllegalArgumentException ignored) {
                }
            }
            result.residents.put(key, ids);
            result.nextAttempt.put(key, village.m_128454_("next"));
        }
        return result;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Writes the same layout that load reads: one compound per village with key, guards as
        // UUID strings, roles keyed by the UUID string, and next.
        ListTag villages = new ListTag();
        residents.forEach((key, ids) -> {
            CompoundTag village = new CompoundTag();
            ListTag stored = new ListTag();
            CompoundTag roles = new CompoundTag();
            ids.forEach(id -> {
                stored.add(StringTag.m_129297_(id.toString()));
                roles.m_128359_(id.toString(), specializations.getOrDefault(id, ShinobiSpecialization.GENERALIST).id());
            });
            village.m_128359_("key", key);
            village.m_128365_("guards", stored);
            village.m_128365_("roles", roles);
            village.m_128356_("next", nextAttempt.getOrDefault(key, 0L));
            villages.add(village);
        });
        tag.m_128365_("villages", villages);
        return tag;
    }

    /**
     * Returns the first structure start that passes m_73603_ at pos, turned into a decimal string,
     * taken from the structures in that tag; an empty string means no village, and trySpawn stops
     * on it.
     */
    static String villageKey(ServerLevel level, BlockPos pos) {
        Registry<Structure> registry = level.m_9598_().m_175515_(Registries.f_256944_);
        for (Holder<Structure> structure : registry.m_206058_(StructureTags.f_215889_)) {
            StructureStart start = level.m_215010_().m_220494_(pos, structure.m_203334_());
            if (start.m_73603_()) return Long.toString(start.m_163625_().m_45588_());
        }
        return "";
    }

    int population(String key) {
        return residents.getOrDefault(key, Set.of()).size();
    }

    /**
     * Unknown roles count as GENERALIST here, matching how load and m_7176_ fill gaps.
     */
    int population(String key, ShinobiSpecialization specialization) {
        return (int) residents.getOrDefault(key, Set.of()).stream()
                .filter(id -> specializations.getOrDefault(id, ShinobiSpecialization.GENERALIST) == specialization)
                .count();
    }

    /**
     * Fills generalists until there are three, then the first other role in declaration order that
     * has no guard, then GENERALIST; for example, three generalists plus one of the first other
     * role gives the second other role.
     */
    private ShinobiSpecialization nextSpecialization(String key) {
        if (population(key, ShinobiSpecialization.GENERALIST) < 3) return ShinobiSpecialization.GENERALIST;
        for (ShinobiSpecialization specialization : ShinobiSpecialization.values()) {
            if (specialization != ShinobiSpecialization.GENERALIST && population(key, specialization) == 0) {
                return specialization;
            }
        }
        return ShinobiSpecialization.GENERALIST;
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        // The floorMod gate fires once every 200 ticks per villager, offset by m_19879_ so
        // villagers spread out; if that value is 5, it fires when the time mod 200 is 195.
        if (event.getEntity() instanceof Villager villager && villager.m_6084_()
                && villager.m_9236_() instanceof ServerLevel level
                && Math.floorMod(level.m_46467_() + villager.m_19879_(), 200) == 0
                && VillageInvasionEvents.hasNearbyPlayer(level, villager.m_20183_())) trySpawn(level, villager.m_20183_());
    }

    /**
     * Returns true only when a guard was added; all villagers in one village share its key, so the
     * cooldown below throttles them together.
     */
    static boolean trySpawn(ServerLevel level, BlockPos position) {
        String key = villageKey(level, position);
        if (key.isEmpty()) return false;
        ShinobiVillageSpawning data = get(level);
        long now = level.m_46467_();
        if (data.population(key) >= LIMIT || now < data.nextAttempt.getOrDefault(key, 0L)) return false;
        ShinobiSpecialization specialization = data.nextSpecialization(key);
        // The entry is created so residents.get(key) is never null on success, and the cooldown is
        // set before any spot is tried, so a village where all 16 spots fail still waits 600
        // ticks.
        data.residents.computeIfAbsent(key, ignored -> new HashSet<>());
        data.nextAttempt.put(key, now + 600L);
        data.m_77762_();
        for (int attempt = 0; attempt < 16; attempt++) {
            int x = position.m_123341_() + level.f_46441_.m_188503_(17) - 8;
            int z = position.m_123343_() + level.f_46441_.m_188503_(17) - 8;
            if (!level.m_46805_(new BlockPos(x, position.m_123342_(), z))) continue;
            BlockPos spawn = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            // Rejects spots more than 8 blocks above or below the villager, spots that fall in a
            // different village key, and spots that fail the support check below or the m_76178_
            // checks at the spot and the block above it.
            if (Math.abs(spawn.m_123342_() - position.m_123342_()) > 8 || !key.equals(villageKey(level, spawn))
                    || !level.m_8055_(spawn.m_7495_()).m_60783_(level, spawn.m_7495_(), Direction.UP)
                    || !level.m_6425_(spawn).m_76178_() || !level.m_6425_(spawn.m_7494_()).m_76178_()) continue;
            ShinobiEntity guard = GaldeTra.SHINOBI.get().m_20615_(level);
            if (guard == null) return false;
            guard.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5,
                    level.f_46441_.m_188501_() * 360.0F, 0.0F);
            // A guard that fails either placement check is dropped, and the loop tries another
            // spot.
            if (!level.m_45786_(guard) || !level.m_45784_(guard)) continue;
            // Role, village and post are set before adding, so died can later find the village
            // through guard.village.
            guard.setSpecialization(specialization);
            guard.m_6518_(level, level.m_6436_(spawn), MobSpawnType.EVENT, null, null);
            guard.village = key;
            guard.setPost(position);
            // Residents and roles change only when m_7967_ succeeds, so population counts only
            // guards actually added.
            if (level.m_7967_(guard)) {
                data.residents.get(key).add(guard.m_20148_());
                data.specializations.put(guard.m_20148_(), specialization);
                data.m_77762_();
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void died(LivingDeathEvent event) {
        // Guards with an empty village are ignored; remove returns false for an unknown UUID, so a
        // repeated death event changes nothing.
        if (event.getEntity() instanceof ShinobiEntity guard
                && guard.m_9236_() instanceof ServerLevel level
                && !guard.village.isEmpty()) {
            ShinobiVillageSpawning data = get(level);
            Set<UUID> residents = data.residents.get(guard.village);
            if (residents != null && residents.remove(guard.m_20148_())) {
                data.specializations.remove(guard.m_20148_());
                data.nextAttempt.put(guard.village, level.m_46467_() + 2400L);
                data.m_77762_();
            }
        }
    }
}
