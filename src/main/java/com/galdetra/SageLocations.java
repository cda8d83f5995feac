/*
 * Stores a saved record of each sage's last known kind, dimension and block, plus a set of dead
 * sage ids, always in the overworld's data storage. Forge event handlers keep it current. Joins
 * and a 100-tick cadence refresh live positions, and an unload stores the final position. Death,
 * or removal as killed or discarded, moves the id from the record into the dead set. Readers use
 * find, in and isDead, and any change marks the data dirty so it gets saved.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Per-world last-known route memory for sages. Route dispatch remains valid
 *  after every resident unload; only explicit death revokes it. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class SageLocations extends SavedData {
    /**
     * Equality between these records lets record skip marking dirty when nothing has moved.
     */
    record Location(UUID uuid, ReverseSummoning.Kind kind,
                    ResourceLocation dimension, BlockPos pos) {
    }

    private final Map<UUID, Location> locations = new HashMap<>();
    private final Set<UUID> dead = new HashSet<>();

    static SageLocations get(ServerLevel level) {
        // Always resolved through the overworld's storage, so every dimension shares one instance.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                SageLocations::load, SageLocations::new, "galdetra_sage_locations");
    }

    static SageLocations load(CompoundTag tag) {
        SageLocations data = new SageLocations();
        // List type 10 is the compound tag type; entries without an id are skipped.
        for (Tag entry : tag.m_128437_("Dead", 10)) {
            CompoundTag value = (CompoundTag) entry;
            if (value.m_128403_("Id")) {
                data.dead.add(value.m_128342_("Id"));
            }
        }
        for (Tag entry : tag.m_128437_("Sages", 10)) {
            CompoundTag value = (CompoundTag) entry;
            // Entries with a missing id, an unparsable dimension or an unknown kind are dropped
            // rather than failing the load.
            ResourceLocation dimension = ResourceLocation.m_135820_(value.m_128461_("Dimension"));
            ReverseSummoning.Kind kind = ReverseSummoning.Kind.fromId(value.m_128461_("Kind"));
            if (value.m_128403_("Id") && dimension != null && kind != null) {
                UUID id = value.m_128342_("Id");
                data.locations.put(id, new Location(id, kind, dimension, BlockPos.m_122022_(value.m_128454_("Pos"))));
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag entries = new ListTag();
        for (Location location : locations.values()) {
            CompoundTag value = new CompoundTag();
            value.m_128362_("Id", location.uuid());
            value.m_128359_("Kind", location.kind().id);
            value.m_128359_("Dimension", location.dimension().toString());
            value.m_128356_("Pos", location.pos().m_121878_());
            entries.add(value);
        }
        tag.m_128365_("Sages", entries);
        ListTag graves = new ListTag();
        for (UUID id : dead) {
            CompoundTag value = new CompoundTag();
            value.m_128362_("Id", id);
            graves.add(value);
        }
        tag.m_128365_("Dead", graves);
        return tag;
    }

    /**
     * Returns an unmodifiable list of one kind's memories in the caller's dimension, in map order.
     */
    List<Location> in(ServerLevel level, ReverseSummoning.Kind kind) {
        return locations.values().stream()
                .filter(location -> location.kind() == kind
                        && location.dimension().equals(level.m_46472_().m_135782_()))
                .toList();
    }

    void track(Entity entity) {
        ReverseSummoning.Kind kind = ReverseSummoning.Kind.of(entity);
        if (kind == null || !entity.m_6084_()) {
            return;
        }
        record(entity, kind);
    }

    private void record(Entity entity, ReverseSummoning.Kind kind) {
        Location next = new Location(entity.m_20148_(), kind,
                entity.m_9236_().m_46472_().m_135782_(), entity.m_20183_());
        // put returns the previous entry, so the data is marked dirty on a first record or any
        // change of kind, dimension or block.
        if (!next.equals(locations.put(entity.m_20148_(), next))) {
            m_77762_();
        }
    }

    void forget(UUID id) {
        if (locations.remove(id) != null) {
            m_77762_();
        }
    }

    /** The remembered route, live regardless of loading. Null once death has revoked it. */
    Location find(UUID id) {
        return locations.get(id);
    }

    boolean isDead(UUID id) {
        return dead.contains(id);
    }

    /**
     * Death removes the route and adds the id to the dead set; repeat calls change nothing and
     * mark nothing dirty.
     */
    void died(UUID id) {
        forget(id);
        if (dead.add(id)) {
            m_77762_();
        }
    }

    /**
     * Runs last and skips cancelled joins, so only entities that actually join get recorded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void joined(EntityJoinLevelEvent event) {
        if (!event.isCanceled() && event.getLevel() instanceof ServerLevel level
                && ReverseSummoning.Kind.of(event.getEntity()) != null) {
            get(level).track(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void moved(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Positions refresh once every 100 of the entity's own ticks rather than on every tick.
        if (entity.f_19797_ % 100 == 0 && entity.m_9236_() instanceof ServerLevel level
                && ReverseSummoning.Kind.of(entity) != null) {
            get(level).track(entity);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent event) {
        // Lowest priority with a cancel check, so a death that another handler cancels keeps the
        // route.
        if (!event.isCanceled() && event.getEntity().m_9236_() instanceof ServerLevel level
                && ReverseSummoning.Kind.of(event.getEntity()) != null) {
            get(level).died(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        if (!(event.getLevel() instanceof ServerLevel level)
                || ReverseSummoning.Kind.of(entity) == null) {
            return;
        }
        // Killed or discarded removals count as death; any other reason, such as unloading, keeps
        // the route at the last position.
        if (entity.m_146911_() == Entity.RemovalReason.KILLED
                || entity.m_146911_() == Entity.RemovalReason.DISCARDED) {
            get(level).died(entity.m_20148_());
        } else {
            // The entity is already removed here, so the position is recorded without the alive check in track.
            get(level).record(entity, ReverseSummoning.Kind.of(entity));
        }
    }
}
