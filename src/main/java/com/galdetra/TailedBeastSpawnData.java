/*
 * Enforces one claimed instance of each galdetra tailed beast per server and records where it was
 * last seen. owners maps a beast's entity path to the UUID of the mob holding its slot; locations
 * maps it to a record with Pos, Dimension and Defeated. Joins claim or cancel, while periodic
 * ticks, leaving and death feed track, which updates only the owning mob.
 */
package com.galdetra;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Keeps at most one of each of the nine tailed beasts per world and remembers where each one was
 * last seen.
 */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class TailedBeastSpawnData extends SavedData {
    private static final Set<String> BEASTS = Set.of(
            "shukaku", "matatabi", "isobu", "son_goku",
            "kokuo", "saiken", "chomei", "gyuki", "kurama");
    private final CompoundTag owners = new CompoundTag();
    private final CompoundTag locations = new CompoundTag();

    static TailedBeastSpawnData get(ServerLevel level) {
        // Always taken from the overworld's data storage, whichever level is passed, so one record
        // set covers every dimension.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                TailedBeastSpawnData::load, TailedBeastSpawnData::new,
                "galdetra_unique_tailed_beasts");
    }

    static TailedBeastSpawnData load(CompoundTag tag) {
        TailedBeastSpawnData data = new TailedBeastSpawnData();
        // The fields are final, so stored tags are merged into the fresh instance; missing
        // sections merge as empty.
        data.owners.m_128391_(tag.m_128469_("Beasts"));
        data.locations.m_128391_(tag.m_128469_("Locations"));
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("Beasts", owners.m_6426_());
        tag.m_128365_("Locations", locations.m_6426_());
        return tag;
    }

    private static String beastId(Mob mob) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        // Null for any entity type that is not one of the nine galdetra beasts; every handler uses
        // this as its filter.
        return id != null && "galdetra".equals(id.m_135827_()) && BEASTS.contains(id.m_135815_())
                ? id.m_135815_() : null;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        // Lowest priority lets other handlers cancel the join first; enforce then skips cancelled
        // events.
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof Mob mob
                && beastId(mob) != null) {
            enforce(event, get(level));
        }
    }

    static void enforce(EntityJoinLevelEvent event, TailedBeastSpawnData data) {
        if (event.isCanceled() || !(event.getEntity() instanceof Mob mob)) return;
        String id = beastId(mob);
        // Quest summons are exempt from the one-per-world rule.
        if (id == null || mob.getPersistentData().m_128403_("galdetra:quest_owner")) return;
        // The first beast of each kind to join claims the slot; any other copy is cancelled.
        if (data.owners.m_128403_(id)) {
            // A matching UUID means the claiming beast itself rejoined, for example when its chunk
            // reloads, so it passes.
            if (!data.owners.m_128342_(id).equals(mob.m_20148_())) {
                event.setCanceled(true);
                return;
            }
        } else {
            data.owners.m_128362_(id, mob.m_20148_());
            data.m_77762_();
        }
        // The claiming beast is kept from natural despawning, which would otherwise leave its slot
        // held, and its position is recorded.
        mob.m_21530_();
        data.track(mob, false);
    }

    boolean hasSpawned(String id) {
        return owners.m_128403_(id);
    }

    CompoundTag location(String id) {
        // Returns a copy, empty when no record exists, so callers cannot change stored data.
        return locations.m_128469_(id).m_6426_();
    }

    void track(Mob mob, boolean defeated) {
        String id = beastId(mob);
        // Only the mob holding the slot updates records; cancelled copies and quest summons are
        // ignored here.
        if (id == null || !owners.m_128403_(id) || !owners.m_128342_(id).equals(mob.m_20148_())) return;
        CompoundTag record = locations.m_128469_(id);
        // A first defeat that was not an Eight Trigrams sealing frees the slot so the beast can spawn again.
        if (defeated && !record.m_128471_("Defeated") && !mob.getPersistentData().m_128471_("galdetra:eight_trigrams_sealed")) {
            // Example: a slain beast not sealed by Eight Trigrams loses both its owner and
            // location entries, so the next one to join claims the slot.
            owners.m_128473_(id); locations.m_128473_(id); m_77762_(); return;
        }
        record.m_128356_("Pos", mob.m_20183_().m_121878_());
        record.m_128359_("Dimension", mob.m_9236_().m_46472_().m_135782_().toString());
        // Defeated is sticky: later calls with defeated false keep it true, and a second defeat
        // keeps the slot claimed.
        record.m_128379_("Defeated", defeated || record.m_128471_("Defeated"));
        locations.m_128365_(id, record);
        m_77762_();
    }

    @SubscribeEvent
    public static void moving(LivingEvent.LivingTickEvent event) {
        // Samples position every 100 ticks, once per five seconds at the normal tick rate.
        if (event.getEntity() instanceof Mob mob && mob.m_9236_() instanceof ServerLevel level
                && mob.f_19797_ % 100 == 0 && beastId(mob) != null) get(level).track(mob, false);
    }

    @SubscribeEvent
    public static void leaving(EntityLeaveLevelEvent event) {
        // Only removal for being killed counts as defeat; unloading with a chunk just records the
        // last position.
        if (event.getEntity() instanceof Mob mob && event.getLevel() instanceof ServerLevel level
                && beastId(mob) != null) get(level).track(mob, mob.m_146911_() == Entity.RemovalReason.KILLED);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent event) {
        // Cancelled deaths are ignored. If this call frees the slot, the later leave event finds
        // no owner and returns early.
        if (!event.isCanceled() && event.getEntity() instanceof Mob mob && mob.m_9236_() instanceof ServerLevel level
                && beastId(mob) != null) get(level).track(mob, true);
    }
}
