/*
 * Runs timed assassin ambushes on qualifying Chunin and Jonin players, scaled by their shinobi
 * strength. Every 200 ticks the server level tick asks encounterDue, which keeps a per-player due
 * time in the player's persistent data, and due players get a group sized by groupSize. spawnGroup
 * limits each group by the assassins already near the player and by a level-wide monster budget,
 * then spawnInRange tries up to 16 random spots for each assassin. trySpawn uses the same path to
 * force a single assassin when eligible holds.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class AssassinSpawning {
    /**
     * Key in the player's persistent data storing the game time at which the next encounter
     * becomes due.
     */
    private static final String NEXT = "galdetra:next_assassin_encounter_v2";

    private AssassinSpawning() {
    }

    // 0 below strength 10, otherwise the rank for that strength plus one
    static int tier(int strength) {
        // Strength 9 gives tier 0; strength 10 or more gives the rank's ordinal plus one, which
        // indexes the tables below.
        return strength < 10 ? 0 : ShinobiRanks.forStrength(strength).ordinal() + 1;
    }

    // ambush group per visit and max hunters alive near one player
    static int groupSize(int strength) {
        // Index by tier; tier 0 gives a group of 0, which blocks all spawning in encounterDue,
        // eligible and spawnGroup.
        return new int[]{0, 1, 1, 2, 3, 4, 5}[tier(strength)];
    }

    static int localCap(int strength) {
        return new int[]{0, 1, 2, 3, 4, 6, 8}[tier(strength)];
    }

    // ticks between visits, shrinking with rank
    static long interval(int strength) {
        // Seconds per tier multiplied by 20 into ticks as a long; tier 0 gives 24000 ticks and
        // tier 6 gives 9600.
        return new int[]{1200, 1200, 1200, 900, 720, 600, 480}[tier(strength)] * 20L;
    }

    // only Chunin and Jonin are hunted
    static boolean qualified(ServerPlayer sp) {
        ShinobiRanks.Rank rank = ShinobiRanks.earnedRank(sp);
        return rank == ShinobiRanks.Rank.CHUNIN || rank == ShinobiRanks.Rank.JONIN;
    }

    static boolean eligible(ServerPlayer sp) {
        // Unlike encounterDue, this ignores the timer, so trySpawn can spawn outside the schedule.
        return qualified(sp) && spawningAllowed(sp) && groupSize(ShinobiRanks.strength(sp)) > 0;
    }

    private static boolean spawningAllowed(ServerPlayer sp) {
        return sp.m_6084_() && !sp.m_7500_() && !sp.m_5833_()
                && sp.m_9236_().m_46472_().equals(Level.f_46428_)
                && sp.m_9236_().m_46791_() != Difficulty.PEACEFUL
                && sp.m_9236_().m_46469_().m_46207_(GameRules.f_46134_);
    }

    // per-player timer in game ticks; a due check rolls the next due time forward
    static boolean encounterDue(ServerPlayer sp, long gameTime) {
        // Losing the qualifying rank deletes the timer, so regaining it starts a new full interval
        // instead of firing at once.
        CompoundTag data = sp.getPersistentData();
        if (!qualified(sp)) {
            data.m_128473_(NEXT);
            return false;
        }
        if (!spawningAllowed(sp)) return false;
        if (data.m_128441_(NEXT) && gameTime < data.m_128454_(NEXT)) return false;
        int strength = ShinobiRanks.strength(sp);
        // A player below strength 10 whose time has passed keeps the old due time, so the timer is
        // checked again every 200 ticks without rolling forward.
        if (groupSize(strength) == 0) return false;
        long base = interval(strength);
        if (!data.m_128441_(NEXT)) {
            // the first check only starts the timer
            data.m_128356_(NEXT, gameTime + base);
            return false;
        }
        // The next due time counts from this check, not from the previous due time, so a
        // 24000-tick interval checked at 24200 next falls due at 48200.
        data.m_128356_(NEXT, gameTime + base);
        return true;
    }

    static int nearby(ServerLevel level, ServerPlayer sp) {
        // Counts living assassins in the player's bounding box grown by 96 blocks on each side.
        return level.m_6443_(AssassinEntity.class, sp.m_20191_().m_82400_(96), entity -> entity.m_6084_()).size();
    }

    // free slots left under both the assassin cap and the overall monster cap
    private static int remainingCapacity(ServerLevel level) {
        // Walks all entities and returns 0 as soon as either limit runs out; with one player,
        // natural starts at 70, and 10 living monsters, 3 of them assassins, leave min(29, 67) =
        // 29.
        int budget = 32;
        int natural = Math.min(140, 70 * Math.max(1, level.m_6907_().size()));
        for (Entity e : level.m_8583_()) {
            if (e instanceof Monster monster && monster.m_6084_()) {
                if (--natural == 0) return 0;
                if (monster instanceof AssassinEntity && --budget == 0) return 0;
            }
        }
        return Math.min(budget, natural);
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs only at the end of a server level tick for that one dimension, and only when the
        // game time is a multiple of 200.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || !level.m_46472_().equals(Level.f_46428_)
                || level.m_46467_() % 200 != 0) return;
        for (ServerPlayer sp : level.m_6907_()) {
            if (!encounterDue(sp, level.m_46467_())) continue;
            int strength = ShinobiRanks.strength(sp);
            spawnGroup(sp, strength, groupSize(strength));
        }
    }

    static boolean trySpawn(ServerPlayer sp) {
        if (!eligible(sp)) return false;
        return spawnGroup(sp, ShinobiRanks.strength(sp), 1);
    }

    private static boolean spawnGroup(ServerPlayer sp, int strength, int wanted) {
        ServerLevel level = sp.m_284548_();
        // The group is capped by free local slots: tier 3 wants 2, but with localCap 3 and 2
        // assassins already nearby only 1 spawns.
        int want = Math.min(wanted, localCap(strength) - nearby(level, sp));
        if (want <= 0) return false;
        int free = remainingCapacity(level);
        int spawned = 0;
        // Failed placements still use up an iteration, so a group can come out smaller than
        // wanted.
        for (int i = 0; i < want && spawned < free; i++) {
            if (spawnInRange(sp)) spawned++;
        }
        return spawned > 0;
    }

    private static boolean spawnInRange(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            // Offsets of 28 to 44 blocks in a random direction, truncated to whole blocks.
            int range = 28 + level.f_46441_.m_188503_(17);
            BlockPos column = sp.m_20183_().m_7918_((int) (Math.cos(angle) * range), 0,
                    (int) (Math.sin(angle) * range));
            if (!level.m_143340_(column) || !level.m_143319_(ChunkPos.m_151388_(column))
                    || !level.m_6857_().m_61937_(column)) continue;
            BlockPos pos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            // Rejects spots more than 10 blocks above or below the player, two excluded biomes, a
            // non-empty fluid state, or any player returned within 24 blocks.
            if (Math.abs(pos.m_123342_() - sp.m_20186_()) > 10.0
                    || level.m_204166_(pos).m_203565_(Biomes.f_48215_)
                    || level.m_204166_(pos).m_203565_(Biomes.f_220594_)
                    || !level.m_6425_(pos).m_76178_()
                    || level.m_45924_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                    24, false) != null) continue;
            AssassinEntity.Build[] builds = AssassinEntity.Build.values();
            // Each spawn picks one of the ten builds at random, with equal odds.
            EntityType<AssassinEntity> type = GaldeTra.ASSASSINS.get(builds[level.f_46441_.m_188503_(builds.length)]).get();
            if (!AssassinEntity.checkSpawnRules(type, level, MobSpawnType.EVENT, pos, level.f_46441_)) continue;
            AssassinEntity assassin = type.m_20615_(level);
            if (assassin == null) continue;
            assassin.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                    level.f_46441_.m_188501_() * 360.0F, 0);
            if (!level.m_45786_(assassin) || level.m_46855_(assassin.m_20191_())) continue;
            // skip spots the player can see in front of them
            Vec3 toward = assassin.m_146892_().m_82546_(sp.m_146892_()).m_82541_();
            // A spot the player can see within their forward half-space is skipped so the assassin
            // does not appear in view.
            if (sp.m_142582_(assassin) && sp.m_20154_().m_82526_(toward) > 0.1) continue;
            assassin.m_6518_(level, level.m_6436_(pos), MobSpawnType.EVENT, null, null);
            // Targeting the player before adding the mob makes it start on this player.
            assassin.m_6710_(sp);
            return level.m_7967_(assassin);
        }
        return false;
    }
}
