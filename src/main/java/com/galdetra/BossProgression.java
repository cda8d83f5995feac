/*
 * Decides which bosses may spawn and rewards killing them. A boss is any entity type whose
 * BossDangerRanks rank is not NONE. The spawn rule, the position-check handler and the finalize
 * handler all refuse a boss that would stand within MIN_BOSS_SPACING blocks, horizontally, of
 * another boss. Commands, spawn eggs, dispensers and conversions skip that spacing test, and
 * BossDangerRanks.blocksSpawn can veto any spawn. Natural and chunk-generation bosses are thinned
 * further by a 1-in-40 roll in the spawn rule and a coin flip at finalize, and a boss that dies
 * drops double experience.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class BossProgression {
    /**
     * Horizontal radius in blocks. hasNearbyBoss uses it as the half-width of its search box and
     * again in a circular distance test. A boss 200 blocks east and 200 north is inside the box,
     * but at about 283 blocks it does not count.
     */
    public static final int MIN_BOSS_SPACING = 256;
    private BossProgression() {}

    public static boolean isBoss(EntityType<?> type) {
        return BossDangerRanks.rank(type) != ShinobiRanks.DangerRank.NONE;
    }

    public static boolean checkRareBossSpawnRules(EntityType<? extends Monster> type, ServerLevelAccessor level,
                                                  MobSpawnType reason, BlockPos pos, RandomSource random) {
        // If the inherited Monster rule fails, the check ends before any of the boss-specific
        // conditions run.
        if (!Monster.m_219013_(type, level, reason, pos, random)) {
            return false;
        }
        // Natural spawns must be on the surface, outside villages, rare and away from other bosses
        if (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) {
            // The && chain short-circuits, so the costly scan for other bosses only runs for the
            // roughly 1 in 40 candidates whose random value out of 40 is 0. The +0.5 measures from
            // the block centre, and null excludes no mob because the new boss is not in the level
            // yet.
            return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos).m_123342_() == pos.m_123342_()
                && !level.m_6018_().m_215010_().m_220491_(pos, StructureTags.f_215889_).m_73603_()
                && random.m_188503_(40) == 0
                && !hasNearbyBoss(level.m_6018_(), pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, null);
        }
        // Spawners, structures and every other reason are accepted once the base Monster rule
        // passes.
        return true;
    }

    /**
     * The Y bounds of the box come from the level, and the distance test ignores Y, so only
     * horizontal distance matters. Self is excluded so that a mob already in the world never
     * counts itself.
     */
    static boolean hasNearbyBoss(ServerLevel level, double x, double z, Mob self) {
        AABB area = new AABB(x - MIN_BOSS_SPACING, level.m_141937_(), z - MIN_BOSS_SPACING,
            x + MIN_BOSS_SPACING, level.m_151558_(), z + MIN_BOSS_SPACING);
        return !level.m_6443_(Mob.class, area,
            mob -> mob != self && mob.m_6084_() && isBoss(mob.m_6095_())
                && Math.pow(mob.m_20185_() - x, 2) + Math.pow(mob.m_20189_() - z, 2) < MIN_BOSS_SPACING * MIN_BOSS_SPACING).isEmpty();
    }

    private static boolean tooClose(Mob mob, ServerLevel level, MobSpawnType reason) {
        // Only boss types are tested. Deliberate placements by command, egg, dispenser or
        // conversion ignore the spacing entirely.
        return reason != MobSpawnType.COMMAND && reason != MobSpawnType.SPAWN_EGG && reason != MobSpawnType.DISPENSER
            && reason != MobSpawnType.CONVERSION && isBoss(mob.m_6095_())
            && hasNearbyBoss(level, mob.m_20185_(), mob.m_20189_(), mob);
    }

    /**
     * Runs at LOWEST priority so its DENY is set after the other handlers have run. When neither
     * check fires, the result is left as other handlers set it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void checkPosition(MobSpawnEvent.PositionCheck event) {
        if (tooClose(event.getEntity(), event.getLevel().m_6018_(), event.getSpawnType())
            || BossDangerRanks.blocksSpawn(event.getEntity(), event.getLevel().m_6018_(), event.getSpawnType())) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        // Repeats both checks at finalize. Otherwise a natural or chunk-generation boss that is
        // still uncancelled is cancelled when the mob's random boolean comes up true.
        if (tooClose(event.getEntity(), event.getLevel().m_6018_(), event.getSpawnType())
            || BossDangerRanks.blocksSpawn(event.getEntity(), event.getLevel().m_6018_(), event.getSpawnType())) {
            event.setSpawnCancelled(true);
        } else if (!event.isSpawnCancelled() && isBoss(event.getEntity().m_6095_())
            && (event.getSpawnType() == MobSpawnType.NATURAL || event.getSpawnType() == MobSpawnType.CHUNK_GENERATION)
            && event.getEntity().m_217043_().m_188499_()) {
            event.setSpawnCancelled(true);
        }
    }

    @SubscribeEvent
    public static void experienceDrop(LivingExperienceDropEvent event) {
        if (isBoss(event.getEntity().m_6095_())) {
            // Doubles whatever earlier handlers produced, e.g. 50 becomes 100.
            event.setDroppedExperience(event.getDroppedExperience() * 2);
        }
    }
}
