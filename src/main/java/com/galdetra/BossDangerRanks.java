/*
 * Maps galdetra boss entity types to danger ranks and compares them with the summed strength of
 * nearby players. rank resolves a type through the Uchiha profiles first, then the villain
 * profiles, then the fixed table. groupStrength sums eligible players within a radius. That sum
 * gates natural spawns through blocksSpawn and missions through canTakeMission.
 */
package com.galdetra;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** Canonical boss rank registry; character and entity power never grant rank. */
public final class BossDangerRanks {
    /**
     * Radius in blocks used when checking wild spawns; PARTY_RADIUS is the radius for mission
     * parties.
     */
    public static final int WILD_RADIUS = 128;
    public static final int PARTY_RADIUS = 32;
    private BossDangerRanks() {}

    /**
     * Keys are entity id paths in the galdetra namespace. Uchiha and villain profiles take
     * precedence over this table.
     */
    private static final Map<String, ShinobiRanks.DangerRank> RANKS = Map.ofEntries(
        Map.entry("zabuza", ShinobiRanks.DangerRank.D),
        Map.entry("haku", ShinobiRanks.DangerRank.D),
        Map.entry("hidan", ShinobiRanks.DangerRank.D),
        Map.entry("sasori", ShinobiRanks.DangerRank.C),
        Map.entry("konan", ShinobiRanks.DangerRank.C),
        Map.entry("kakuzu", ShinobiRanks.DangerRank.C),
        Map.entry("deidara", ShinobiRanks.DangerRank.C),
        Map.entry("orochimaru", ShinobiRanks.DangerRank.C),
        Map.entry("kisame", ShinobiRanks.DangerRank.C),
        Map.entry("mangekyo_madara", ShinobiRanks.DangerRank.B),
        Map.entry("tobi", ShinobiRanks.DangerRank.B),
        Map.entry("sasuke", ShinobiRanks.DangerRank.B),
        Map.entry("itachi", ShinobiRanks.DangerRank.B),
        Map.entry("pain", ShinobiRanks.DangerRank.B),
        Map.entry("obito", ShinobiRanks.DangerRank.A),
        Map.entry("madara", ShinobiRanks.DangerRank.A),
        Map.entry("shukaku", ShinobiRanks.DangerRank.S),
        Map.entry("matatabi", ShinobiRanks.DangerRank.S),
        Map.entry("isobu", ShinobiRanks.DangerRank.S),
        Map.entry("son_goku", ShinobiRanks.DangerRank.S),
        Map.entry("kokuo", ShinobiRanks.DangerRank.S),
        Map.entry("saiken", ShinobiRanks.DangerRank.S),
        Map.entry("chomei", ShinobiRanks.DangerRank.S),
        Map.entry("gyuki", ShinobiRanks.DangerRank.S),
        Map.entry("kurama", ShinobiRanks.DangerRank.S),
        Map.entry("kaguya", ShinobiRanks.DangerRank.S),
        Map.entry("hajime", ShinobiRanks.DangerRank.S),
        Map.entry("momoshiki", ShinobiRanks.DangerRank.S),
        Map.entry("urashiki", ShinobiRanks.DangerRank.S),
        Map.entry("ten_tails_madara", ShinobiRanks.DangerRank.S),
        Map.entry("rinnegan_sasuke", ShinobiRanks.DangerRank.S));

    /**
     * Entities outside the galdetra namespace are always NONE.
     */
    public static ShinobiRanks.DangerRank rank(EntityType<?> type) {
        // An unregistered type has a null key and therefore gets NONE.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (id == null || !"galdetra".equals(id.m_135827_())) return ShinobiRanks.DangerRank.NONE;
        UchihaBosses.Profile uchiha = UchihaBosses.profile(id.m_135815_());
        if (uchiha != null) return uchiha.rank;
        VillainBosses.Profile villain = VillainBosses.profile(id.m_135815_());
        // For example, "kurama" with no Uchiha or villain profile resolves to S from the table,
        // and an unknown galdetra path falls back to NONE.
        return villain != null ? villain.rank : RANKS.getOrDefault(id.m_135815_(), ShinobiRanks.DangerRank.NONE);
    }

    static boolean eligible(Player player) { return player.m_6084_() && !player.m_5833_() && !player.m_7500_(); }
    static int groupStrength(Iterable<? extends Player> players, Vec3 pos, int radius) {
        long total = 0L;
        // Distances are compared as squares, so radius 32 admits players within 1024 squared
        // blocks. The long accumulator avoids overflow before the result is clamped to
        // Integer.MAX_VALUE.
        for (Player player : players) if (eligible(player) && player.m_20238_(pos) <= (double) radius * radius) total += ShinobiRanks.strength(player);
        return (int) Math.min(Integer.MAX_VALUE, total);
    }
    public static int missionStrength(ServerPlayer requester) {
        // Counts eligible players in the requester's level within PARTY_RADIUS of the requester.
        int total = groupStrength(requester.m_284548_().m_6907_(), requester.m_20182_(), PARTY_RADIUS);
        // The requester is added separately only when the level's player list does not contain
        // them, so they are never counted twice.
        if (!requester.m_284548_().m_6907_().contains(requester) && eligible(requester)) total = (int) Math.min(Integer.MAX_VALUE, total + (long) ShinobiRanks.strength(requester));
        return total;
    }
    /**
     * Requires an exact bracket match: a group stronger than the boss's rank does not match, just
     * as a weaker one does not.
     */
    public static boolean matches(EntityType<?> type, int strength) { return rank(type) != ShinobiRanks.DangerRank.NONE && rank(type) == ShinobiRanks.forStrength(strength); }
    /**
     * Unlike matches, this is a floor: any strength at or above the rank's threshold qualifies,
     * and unranked types never qualify.
     */
    public static boolean canTakeMission(EntityType<?> type, int strength) { var required = rank(type); return required != ShinobiRanks.DangerRank.NONE && strength >= required.strength; }
    // Natural spawns of ranked bosses are blocked unless nearby players match the boss's rank.
    static boolean blocksSpawn(Mob mob, ServerLevel level, MobSpawnType reason) {
        // Unranked types and the command, spawn-egg, dispenser and conversion spawn reasons are
        // never blocked.
        if (rank(mob.m_6095_()) == ShinobiRanks.DangerRank.NONE || reason == MobSpawnType.COMMAND || reason == MobSpawnType.SPAWN_EGG || reason == MobSpawnType.DISPENSER || reason == MobSpawnType.CONVERSION) return false;
        // Because matches is exact, a spawn is blocked both when players within 128 blocks are too
        // weak and when they are too strong, including when no eligible player is nearby.
        return !matches(mob.m_6095_(), groupStrength(level.m_6907_(), mob.m_20182_(), WILD_RADIUS));
    }
}
