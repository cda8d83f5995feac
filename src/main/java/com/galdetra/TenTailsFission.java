/*
 * Keeps, per level, a saved map from each boss UUID to its Fission creatures' UUIDs and their
 * expiry times, and builds spawning, empowering and clearing on top of it. summonWave fills free
 * slots up to the population cap. empower and clear act on the ids the ledger currently lists.
 * Reading ids drops entries that have expired or whose creature is loaded but dead, so counts stay
 * current. A level tick hook removes expired entries every 1200 ticks of level time. A boss that
 * leaves the level with a removal reason passing the check in removed has all its creatures
 * cleared.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Saved ownership ledger for the Fission creatures of each Ten-Tails.  Entries
 * are dropped once they expire or once their creature is loaded and no longer
 * alive; creatures in unloaded chunks keep their reservation.
 */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class TenTailsFission {
    private TenTailsFission() {}

    /**
     * Counting goes through ids, so it also removes stale entries. Returns 0 on the client.
     */
    public static int livingCount(TenTailsFirstFormEntity boss) {
        return boss.m_9236_() instanceof ServerLevel level
            ? Ledger.get(level).count(level, boss.m_20148_()) : 0;
    }

    /**
     * Does work only on the server, and only when the boss's age is a multiple of 100. An
     * incapacitated boss loses all its creatures. Otherwise the count call is made just for its
     * side effect of removing stale entries.
     */
    public static void tickOwner(TenTailsFirstFormEntity boss) {
        if (!(boss.m_9236_() instanceof ServerLevel level)
                || boss.f_19797_ % 100 != 0) return;
        if (boss.isIncapacitated()) clear(boss);
        else Ledger.get(level).count(level, boss.m_20148_());
    }

    /** Spawns up to one wave, limited by the population cap, while the owner can fight. */
    public static int summonWave(TenTailsFirstFormEntity boss) {
        if (!(boss.m_9236_() instanceof ServerLevel level)
                || !boss.m_6084_() || boss.isIncapacitated()
                || !boss.hasAdvancedForm() || boss.isTransforming()
                || boss.getCombatAction()
                == TenTailsCombat.Action.CHAKRA_OVERLOAD) return 0;
        // Free slots are the wave size capped by the room left under the cap. For example, 5
        // living creatures with a cap of 6 leave 1 slot. At 6 or more living creatures this is 0
        // or negative, and the loop does not run.
        int slots = Math.min(TenTailsFissionBalance.WAVE_SIZE,
            TenTailsFissionBalance.MAX_CREATURES - livingCount(boss));
        int spawned = 0;
        for (int slot = 0; slot < slots; slot++) {
            // The creature kind rotates with the boss's age in seconds plus the slot. At age 40
            // (second 2), slots 0, 1 and 2 give 2, 0 and 1: spitter, crawler, brute.
            EntityType<TenTailsFissionEntity> type = switch (Math.floorMod(
                    boss.f_19797_ / 20 + slot, 3)) {
                case 0 -> GaldeTra.TEN_TAILS_FISSION_CRAWLER.get();
                case 1 -> GaldeTra.TEN_TAILS_FISSION_BRUTE.get();
                default -> GaldeTra.TEN_TAILS_FISSION_SPITTER.get();
            };
            TenTailsFissionEntity creature = type.m_20615_(level);
            // A failed creation, no spawn spot, a rejected configure or a refused add each skip
            // the slot. The creature is removed in those cases, and spawned counts only successes.
            if (creature == null) continue;
            Vec3 at = findSpawn(boss, creature, slot);
            if (at == null) { creature.m_146870_(); continue; }
            creature.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_,
                boss.m_217043_().m_188501_() * 360.0F, 0.0F);
            if (!creature.configure(boss)) { creature.m_146870_(); continue; }
            if (!level.m_7967_(creature)) { creature.m_146870_(); continue; }
            // Each new creature targets whatever the boss is currently targeting.
            creature.m_6710_(boss.m_5448_());
            level.m_8767_(ParticleTypes.f_123759_, at.f_82479_, at.f_82480_ + 0.8,
                at.f_82481_, 16, 0.6, 0.6, 0.6, 0.04);
            level.m_8767_(ParticleTypes.f_123799_, at.f_82479_, at.f_82480_ + 0.8,
                at.f_82481_, 12, 0.5, 0.7, 0.5, 0.02);
            spawned++;
        }
        return spawned;
    }

    private static Vec3 findSpawn(TenTailsFirstFormEntity boss,
                                  TenTailsFissionEntity creature, int slot) {
        ServerLevel level = (ServerLevel) boss.m_9236_();
        for (int attempt = 0; attempt < TenTailsFissionBalance.SPAWN_ATTEMPTS; attempt++) {
            // Slots start a third of a turn apart (2π / 3). Each retry rotates by a further 0.618
            // of that step. A random offset in [0, 1) radians is added on every attempt.
            double angle = (slot + attempt * 0.618D) * Math.PI * 2.0D
                / TenTailsFissionBalance.WAVE_SIZE + boss.m_217043_().m_188500_();
            // The distance is a random value between 8 and 14, multiplied by about 2.1, which
            // gives roughly 16.8 to 29.4 blocks from the boss.
            double distance = (TenTailsFissionBalance.MIN_SPAWN_RADIUS
                + boss.m_217043_().m_188500_() * (TenTailsFissionBalance.MAX_SPAWN_RADIUS
                - TenTailsFissionBalance.MIN_SPAWN_RADIUS))
                * 2.0999999046325684D;
            int x = (int) Math.floor(boss.m_20185_() + Math.cos(angle) * distance);
            int z = (int) Math.floor(boss.m_20189_() + Math.sin(angle) * distance);
            // The column scan starts 5 blocks above the boss's feet and walks down at most 16
            // blocks. It stops early once the level check on the position fails.
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(x,
                (int) Math.floor(boss.m_20186_()) + 5, z);
            for (int depth = 0; depth < 16 && level.m_46805_(at); depth++) {
                BlockState state = level.m_8055_(at);
                VoxelShape shape = state.m_60812_(level, at);
                // Only blocks with a non-empty collision shape are candidates. The creature is
                // placed on the shape's top face, centred in the block, before being tested.
                if (!shape.m_83281_()) {
                    double y = at.m_123342_() + shape.m_83297_(Direction.Axis.Y);
                    creature.m_6034_(x + 0.5D, y, z + 0.5D);
                    // The spot is accepted only if every level check on the creature's box passes
                    // and the box does not overlap the boss's box. The creature's own position,
                    // just set above, is returned.
                    if (state.m_60819_().m_76178_()
                            && level.m_6857_().m_61935_(creature.m_20191_())
                            && level.m_45786_(creature)
                            && !level.m_46855_(creature.m_20191_())
                            && !creature.m_20191_().m_82381_(boss.m_20191_()))
                        return creature.m_20182_();
                }
                at.m_122184_(0, -1, 0);
            }
        }
        // Returns null once all 24 attempts fail. summonWave then removes the creature.
        return null;
    }

    public static int empower(TenTailsFirstFormEntity boss) {
        if (!(boss.m_9236_() instanceof ServerLevel level) || boss.isIncapacitated()) return 0;
        int empowered = 0;
        // Only creatures listed in the ledger count here. Each must also be loaded, alive, still
        // name this boss as its owner, and be within 48 blocks (compared squared, 2304). Those
        // receive the 120-tick empowerment, and the count of them is returned.
        for (UUID id : Ledger.get(level).ids(level, boss.m_20148_())) {
            if (level.m_8791_(id) instanceof TenTailsFissionEntity creature
                    && creature.m_6084_() && boss.m_20148_().equals(creature.m_21805_())
                    && creature.m_20280_(boss) <= 48.0D * 48.0D) {
                creature.empower(TenTailsFissionBalance.EMPOWERMENT_TICKS);
                empowered++;
            }
        }
        return empowered;
    }

    public static void clear(TenTailsFirstFormEntity boss) {
        if (!(boss.m_9236_() instanceof ServerLevel level)) return;
        Ledger ledger = Ledger.get(level);
        // The ids are taken before the entry is cleared, because clearing first would leave
        // nothing to iterate. Creatures whose owner no longer matches this boss are left alone.
        List<UUID> ids = List.copyOf(ledger.ids(level, boss.m_20148_()));
        ledger.clear(boss.m_20148_());
        for (UUID id : ids) {
            if (level.m_8791_(id) instanceof TenTailsFissionEntity creature
                    && boss.m_20148_().equals(creature.m_21805_()))
                creature.disintegrate();
        }
    }

    /**
     * Fails on the client, or when the boss already holds the cap of live entries.
     */
    static boolean reserve(TenTailsFissionEntity creature, TenTailsFirstFormEntity boss,
                           long expiresAt) {
        return boss.m_9236_() instanceof ServerLevel level
            && Ledger.get(level).reserve(level, boss.m_20148_(), creature.m_20148_(), expiresAt);
    }

    /**
     * True only while the owner's ledger entry still lists this creature. Reading ids removes
     * stale entries first.
     */
    static boolean registered(TenTailsFissionEntity creature) {
        return creature.m_21805_() != null
            && creature.m_9236_() instanceof ServerLevel level
            && Ledger.get(level).ids(level, creature.m_21805_()).contains(creature.m_20148_());
    }

    static void release(TenTailsFissionEntity creature) {
        if (creature.m_21805_() != null
                && creature.m_9236_() instanceof ServerLevel level)
            Ledger.get(level).release(creature.m_21805_(), creature.m_20148_());
    }

    @SubscribeEvent
    public static void removed(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof TenTailsFirstFormEntity boss
                && boss.m_146911_() != null && boss.m_146911_().m_146965_())
            clear(boss);
    }

    @SubscribeEvent
    public static void pruneExpired(TickEvent.LevelTickEvent event) {
        // Runs at the end of a server level's tick, only when level time is a multiple of 1200.
        if (event.phase == TickEvent.Phase.END
                && event.level instanceof ServerLevel level
                && level.m_46467_() % 1_200L == 0)
            Ledger.get(level).prune(level.m_46467_());
    }

    private static final class Ledger extends SavedData {
        /**
         * Maps owner UUID to (creature UUID → expiry time). Inner maps are removed once empty, so
         * every owner key has at least one entry.
         */
        private final Map<UUID, Map<UUID, Long>> children = new HashMap<>();

        static Ledger get(ServerLevel level) {
            // Loads the one saved instance stored under this name in the level's data storage, or
            // creates it if none exists.
            return level.m_8895_().m_164861_(Ledger::load, Ledger::new,
                "galdetra_ten_tails_fission");
        }

        int count(ServerLevel level, UUID owner) { return ids(level, owner).size(); }

        Set<UUID> ids(ServerLevel level, UUID owner) {
            Map<UUID, Long> active = children.get(owner);
            if (active == null) return Set.of();
            // An entry is kept only while it is unexpired and its creature is either not found or
            // alive. Example at time 1000: entries expiring at 900 or 1000 are dropped. One
            // expiring at 1500 stays unless its creature is loaded and dead. Any removal marks the
            // data dirty.
            if (active.entrySet().removeIf(entry -> {
                if (entry.getValue() > level.m_46467_()) {
                    Entity found = level.m_8791_(entry.getKey());
                    if (!(found instanceof TenTailsFissionEntity creature)
                            || creature.m_6084_()) return false;
                }
                return true;
            })) m_77762_();
            if (active.isEmpty()) {
                children.remove(owner);
                m_77762_();
                return Set.of();
            }
            // Returns an immutable copy, so callers can keep iterating while the ledger changes.
            return Set.copyOf(active.keySet());
        }

        boolean reserve(ServerLevel level, UUID owner, UUID creature, long expiresAt) {
            // count removes stale entries first, so dead or expired creatures free their slots
            // before the cap of 6 is checked. Below the cap, an id that is already present just
            // has its expiry overwritten.
            if (count(level, owner) >= TenTailsFissionBalance.MAX_CREATURES) return false;
            children.computeIfAbsent(owner, ignored -> new HashMap<>())
                .put(creature, expiresAt);
            m_77762_();
            return true;
        }

        void release(UUID owner, UUID creature) {
            // Removes one creature, and the owner key too if its map empties. The data is marked
            // dirty only when something was actually removed.
            Map<UUID, Long> active = children.get(owner);
            if (active != null && active.remove(creature) != null) {
                if (active.isEmpty()) children.remove(owner);
                m_77762_();
            }
        }

        void clear(UUID owner) {
            if (children.remove(owner) != null) m_77762_();
        }

        /**
         * Removes only time-expired entries, without looking up any creatures. Owners left with no
         * entries are then removed.
         */
        void prune(long now) {
            boolean dirty = false;
            var parents = children.entrySet().iterator();
            while (parents.hasNext()) {
                Map<UUID, Long> active = parents.next().getValue();
                dirty |= active.entrySet().removeIf(entry -> entry.getValue() <= now);
                if (active.isEmpty()) { parents.remove(); dirty = true; }
            }
            if (dirty) m_77762_();
        }

        static Ledger load(CompoundTag tag) {
            Ledger data = new Ledger();
            // Owners without a UUID, or with no valid children, are skipped. Per owner, children
            // beyond the sixth valid one in the list are dropped.
            for (Tag rawOwner : tag.m_128437_("Parents", 10)) {
                CompoundTag value = (CompoundTag) rawOwner;
                if (!value.m_128403_("UUID")) continue;
                Map<UUID, Long> active = new HashMap<>();
                for (Tag rawChild : value.m_128437_("Children", 10)) {
                    CompoundTag child = (CompoundTag) rawChild;
                    if (child.m_128403_("UUID")
                            && active.size() < TenTailsFissionBalance.MAX_CREATURES)
                        active.put(child.m_128342_("UUID"), child.m_128454_("Expires"));
                }
                if (!active.isEmpty()) data.children.put(value.m_128342_("UUID"), active);
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // Writes one compound per owner, holding its UUID and a Children list of UUID and
            // Expires pairs. This is the layout load reads.
            ListTag parents = new ListTag();
            children.forEach((owner, active) -> {
                CompoundTag record = new CompoundTag();
                record.m_128362_("UUID", owner);
                ListTag encoded = new ListTag();
                active.forEach((id, expires) -> {
                    CompoundTag child = new CompoundTag();
                    child.m_128362_("UUID", id);
                    child.m_128356_("Expires", expires);
                    encoded.add(child);
                });
                record.m_128365_("Children", encoded);
                parents.add(record);
            });
            tag.m_128365_("Parents", parents);
            return tag;
        }
    }
}
