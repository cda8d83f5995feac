/*
 * Stops a second village spawn of any NPC family by keeping, in level saved data, keys made of the
 * village start's chunk position and the childhood form's id. prepare checks natural,
 * chunk-generation and structure spawns of eligible NPCs against living family members inside the
 * village bounds and against the saved set, then either cancels the spawn or tags the mob with a
 * pending key. join turns that pending key into a resident entry and an origin tag when the mob
 * enters the level, and it normalises the origins of mobs loaded from disk. A mob loaded without
 * an origin is flagged, and backfill gives it a key on a later tick.
 */
package com.galdetra;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class VillageNpcSpawning extends SavedData {

    private static final String PENDING = "galdetra:village_npc_pending";
    private static final String ORIGIN = "galdetra:village_npc_origin";
    private static final String BACKFILL = "galdetra:village_npc_backfill";

    /**
     * Village-plus-family keys already taken; one entry blocks any later natural, chunk-generation
     * or structure spawn of that family in that village. Entries are only ever added, never
     * removed.
     */
    private final Set<String> residents = new HashSet<>();

    /**
     * Fetches the level's instance stored as "galdetra_village_npcs", reading it through load or
     * starting empty from the constructor. Callers that change residents call m_77762_ on it
     * afterwards so the change is written.
     */
    static VillageNpcSpawning get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                VillageNpcSpawning::load, VillageNpcSpawning::new, "galdetra_village_npcs");
    }

    /**
     * Each stored string passes through familyKey, so "5:galdetra:adult_sakura" loads as
     * "5:galdetra:kid_sakura" and merges with the childhood entry.
     */
    static VillageNpcSpawning load(CompoundTag tag) {
        VillageNpcSpawning data = new VillageNpcSpawning();
        ListTag list = tag.m_128437_("residents", 8);
        for (int i = 0; i < list.size(); i++) {
            data.residents.add(familyKey(list.m_128778_(i)));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Sorting gives the written list the same order on every save, whatever the HashSet order.
        residents.stream().sorted().forEach(resident -> list.add(StringTag.m_129297_(resident)));
        tag.m_128365_("residents", list);
        return tag;
    }

    /**
     * ShinobiEntity is excluded even if the friendly check accepts it; KidSasukeEntity counts
     * either way.
     */
    private static boolean eligible(Mob mob) {
        return !(mob instanceof ShinobiEntity)
                && (ShindoNpcRelations.isFriendlyNpc(mob) || mob instanceof KidSasukeEntity);
    }

    /**
     * Tries each structure in the StructureTags.f_215889_ tag at the mob's block position and
     * returns the first start that passes m_73603_, else the constant f_73561_; callers test the
     * result with m_73603_.
     */
    private static StructureStart villageAt(ServerLevel level, Mob mob) {
        Registry<Structure> structures = level.m_9598_().m_175515_(Registries.f_256944_);
        for (Holder<Structure> structure : structures.m_206058_(StructureTags.f_215889_)) {
            StructureStart start = level.m_215010_().m_220494_(mob.m_20183_(), structure.m_203334_());
            if (start.m_73603_()) {
                return start;
            }
        }
        return StructureStart.f_73561_;
    }

    private static String villageKey(ServerLevel level, Mob mob) {
        StructureStart village = villageAt(level, mob);
        if (!village.m_73603_()) {
            return "";
        }
        // The key is the village start's chunk position as a number, a colon, then the registry id
        // of the childhood form, e.g. "<pos>:galdetra:kid_naruto". Empty means no village.
        return village.m_163625_().m_45588_()
                + ":" + ForgeRegistries.ENTITY_TYPES.getKey(NpcGrowth.childhoodForm(mob.m_6095_()));
    }

    // Maps keys of grown-up NPC forms back to the key of their childhood form.
    static String familyKey(String key) {
        // Teen Hanabi maps to "hanabi" with no "kid_" prefix. The forms below map to "kid_<name>",
        // e.g. "5:galdetra:adult_naruto" becomes "5:galdetra:kid_naruto". Unmatched keys,
        // including "", come back unchanged.
        if (key.endsWith(":galdetra:teen_hanabi")) {
            return key.substring(0, key.length() - "teen_hanabi".length()) + "hanabi";
        }
        for (String adult : new String[]{
                "adult_sakura", "adult_naruto", "naruto", "sakura", "hinata", "neji", "rock_lee",
                "sasuke", "rinnegan_sasuke", "friendly_sasuke", "adult_sasuke", "gaara"}) {
            String suffix = ":galdetra:" + adult;
            if (key.endsWith(suffix)) {
                String childhood = switch (adult) {
                    case "adult_naruto" -> "naruto";
                    case "adult_sakura" -> "sakura";
                    case "rinnegan_sasuke", "friendly_sasuke", "adult_sasuke" -> "sasuke";
                    default -> adult;
                };
                return key.substring(0, key.length() - suffix.length()) + ":galdetra:kid_" + childhood;
            }
        }
        return key;
    }

    @SubscribeEvent
    public static void prepare(MobSpawnEvent.FinalizeSpawn event) {
        MobSpawnType reason = event.getSpawnType();
        if (reason != MobSpawnType.NATURAL && reason != MobSpawnType.CHUNK_GENERATION && reason != MobSpawnType.STRUCTURE) {
            return;
        }
        Mob mob = event.getEntity();
        if (!eligible(mob)) {
            return;
        }
        ServerLevel level = event.getLevel().m_6018_();
        String key = villageKey(level, mob);
        if (key.isEmpty()) {
            // Outside any village only HinataEntity is blocked; other eligible NPCs spawn without
            // a key.
            if (mob instanceof HinataEntity) {
                event.setSpawnCancelled(true);
            }
            return;
        }
        StructureStart village = villageAt(level, mob);
        AABB box = AABB.m_82321_(village.m_73601_());
        // A living mob of the same childhood form inside the village box, e.g. an adult Naruto
        // when a kid Naruto spawns, means the family is present even if no key was saved.
        boolean existing = !level.m_6443_(Mob.class, box,
                other -> other != mob && other.m_6084_()
                        && NpcGrowth.childhoodForm(other.m_6095_()) == NpcGrowth.childhoodForm(mob.m_6095_())).isEmpty();
        // The key is recorded before cancelling, so the family stays blocked after the present
        // member dies or leaves; m_77762_ runs only when the key is new.
        if (existing || get(level).residents.contains(key)) {
            if (get(level).residents.add(key)) {
                get(level).m_77762_();
            }
            event.setSpawnCancelled(true);
            return;
        }
        // Only a tag is written here; join claims the resident entry once the mob actually enters
        // the level.
        mob.getPersistentData().m_128359_(PENDING, key);
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Mob mob) || !eligible(mob)) {
            return;
        }
        CompoundTag tag = mob.getPersistentData();
        String pending = tag.m_128461_(PENDING);
        VillageNpcSpawning data = get(level);
        if (!pending.isEmpty()) {
            // The pending tag is removed first so it is used once; if the key was claimed between
            // prepare and join, add returns false and the join is cancelled.
            tag.m_128473_(PENDING);
            if (!data.residents.add(pending)) {
                event.setCanceled(true);
                return;
            }
            tag.m_128359_(ORIGIN, pending);
            data.m_77762_();
        } else if (event.loadedFromDisk()) {
            String key = familyKey(tag.m_128461_(ORIGIN));
            if (!key.isEmpty()) {
                tag.m_128359_(ORIGIN, key);
            }
            if (key.isEmpty()) {
                // An empty origin cannot be mapped here, so the mob is flagged for backfill to
                // look up its village.
                tag.m_128379_(BACKFILL, true);
            }
            if (!key.isEmpty() && data.residents.add(key)) {
                data.m_77762_();
            }
        }
    }

    @SubscribeEvent
    public static void backfill(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob.m_9236_() instanceof ServerLevel level)
                || !mob.getPersistentData().m_128471_(BACKFILL)) {
            return;
        }
        // The flag is cleared before the lookup, so a mob outside any village is tried once and
        // then dropped.
        mob.getPersistentData().m_128473_(BACKFILL);
        String key = villageKey(level, mob);
        if (!key.isEmpty()) {
            mob.getPersistentData().m_128359_(ORIGIN, key);
            if (get(level).residents.add(key)) {
                get(level).m_77762_();
            }
        }
    }
}
