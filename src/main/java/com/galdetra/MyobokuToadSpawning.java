/*
 * Runs a custom spawner for the toad in the overworld every 100 ticks. For each living,
 * non-spectator player inside the Mount Myoboku biome whose area is not crowded, it tries up to 12
 * random columns 32 to 80 blocks away. Each column goes through trySpawn, which checks that the
 * area is loaded, finds the surface height, applies the entity's spawn rules and a nearby-player
 * check, and then creates and adds the toad. A pass stops at the first success for each player.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class MyobokuToadSpawning {
    /**
     * Living toads counted by crowded before more are refused.
     */
    static final int LOCAL_LIMIT = 8;

    private MyobokuToadSpawning() {}

    /**
     * The box grows the block at pos by 128 in every direction, 257 blocks across, and only toads
     * for which the living check passes are counted; a count of 8 or more blocks further spawns.
     */
    static boolean crowded(final ServerLevel level, final BlockPos pos) {
        return level.m_6443_(MyobokuToadEntity.class, new AABB(pos).m_82400_(128.0D),
                toad -> toad.m_6084_()).size() >= LOCAL_LIMIT;
    }

    static boolean trySpawn(final ServerLevel level, final BlockPos column) {
        // The game-rule and crowding checks are repeated here, so calls that do not come from tick
        // still respect them.
        if (!level.m_46469_().m_46207_(GameRules.f_46134_) || crowded(level, column)) {
            return false;
        }

        // All 169 columns of the 13 by 13 area around the column must be loaded and inside the
        // world border; one failing column rejects the whole attempt.
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                final BlockPos sample = column.m_7918_(dx, 0, dz);
                if (!level.m_46805_(sample) || !level.m_6857_().m_61937_(sample)) {
                    return false;
                }
            }
        }
        // The spawn point is raised to the surface of the centre column.
        final int floor = Math.max(level.m_141937_(), level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                column.m_123341_(), column.m_123343_()));

        final BlockPos feet = new BlockPos(column.m_123341_(), floor, column.m_123343_());
        final EntityType<MyobokuToadEntity> type = GaldeTra.MYOBOKU_TOAD.get();
        // Crowding is checked again at the surface, because the search box moves with the new
        // height. A player within 24 blocks of the spawn point also cancels the attempt.
        if (crowded(level, feet)
                || !MyobokuToadEntity.checkSpawnRules(type, level, MobSpawnType.NATURAL, feet, level.f_46441_)
                || level.m_45924_(feet.m_123341_() + 0.5D, feet.m_123342_(), feet.m_123343_() + 0.5D, 24.0D, false) != null) {
            return false;
        }

        final MyobokuToadEntity toad = type.m_20615_(level);
        if (toad == null) {
            return false;
        }

        toad.m_7678_(feet.m_123341_() + 0.5D, feet.m_123342_(), feet.m_123343_() + 0.5D,
                level.f_46441_.m_188501_() * 360.0F, 0.0F);
        // Finalizing the spawn rolls the toad's variant; no group data or tag is passed in.
        toad.m_6518_(level, level.m_6436_(feet), MobSpawnType.NATURAL, null, null);
        return level.m_7967_(toad);
    }

    @SubscribeEvent
    public static void tick(final TickEvent.LevelTickEvent event) {
        // Spawning is tried only at the end of every hundredth game tick, which is every 5 seconds
        // at 20 ticks per second.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || !level.m_46472_().equals(Level.f_46428_) || level.m_46467_() % 100L != 0L
                || !level.m_46469_().m_46207_(GameRules.f_46134_)) {
            return;
        }

        for (final ServerPlayer player : level.m_6907_()) {
            final BlockPos origin = player.m_20183_();
            if (!player.m_6084_() || player.m_5833_() || !level.m_204166_(origin).m_203565_(MountMyobokuBiome.KEY)
                    || crowded(level, origin)) {
                continue;
            }

            for (int candidateIndex = 0; candidateIndex < 12; candidateIndex++) {
                final double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
                // Gives a distance of 32 to 80 blocks. Casting each offset to int truncates toward
                // zero, so at angle 0 and distance 50 the column lies 50 blocks along x and 0
                // along z.
                final double distance = 32 + level.f_46441_.m_188503_(49);
                final BlockPos column = origin.m_7918_((int) (Math.cos(angle) * distance), 0,
                        (int) (Math.sin(angle) * distance));
                // The column's chunk must pass both load checks before trySpawn runs; breaking on
                // success limits each player to one new toad per pass.
                if (level.m_143340_(column) && level.m_143319_(ChunkPos.m_151388_(column)) && trySpawn(level, column)) {
                    break;
                }
            }
        }
    }
}
