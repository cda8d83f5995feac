/*
 * Lays out, checks, builds and seats sages on thrones, and stores each throne's position and
 * dimension in the sage's persistent data. plan produces the block layout, canBuild checks it and
 * build places it. seat then stores the position and passes it to SageThroneStructures.record.
 * RestGoal reads the same stored data to walk a toad sage back to its seat and sit it there.
 */
package com.galdetra;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class SageThrones {
    private static final String POSITION = "SageThrone";
    private static final String DIMENSION = "SageThroneDimension";
    private SageThrones() {}

    public static boolean hasThrone(TamableAnimal sage) {
        return sage.getPersistentData().m_128441_(POSITION);
    }

    /**
     * A later put at the same position replaces the earlier state, while LinkedHashMap keeps
     * first-insertion order. Placement therefore runs floor, back wall, armrests, then details.
     * Snake thrones use radius 7 and top 11; toad thrones use radius 3 and top 5.
     */
    static Map<BlockPos, BlockState> plan(BlockPos feet, boolean snake) {
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        int radius = snake ? 7 : 3;
        int top = snake ? 11 : 5;
        BlockState stone = (snake ? Blocks.f_50472_ : Blocks.f_50394_).m_49966_();
        BlockState trim = (snake ? Blocks.f_50282_ : Blocks.f_50395_).m_49966_();
        BlockState cushion = (snake ? Blocks.f_50104_ : Blocks.f_50108_).m_49966_();
        BlockState jewel = (snake ? Blocks.f_152490_ : Blocks.f_50074_).m_49966_();
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++)
            blocks.put(feet.m_7918_(x, -1, z), Math.abs(x) < radius && Math.abs(z) < radius ? cushion : stone);
        for (int x = -radius; x <= radius; x++) for (int y = 0; y <= top; y++)
            blocks.put(feet.m_7918_(x, y, radius), Math.abs(x) == radius || y == top ? trim : stone);
        // Armrests stop before z=radius, so they leave the back wall intact.
        for (int side : new int[]{-1, 1}) for (int z = -radius; z < radius; z++) for (int y = 0; y <= (snake ? 3 : 1); y++)
            blocks.put(feet.m_7918_(side * radius, y, z), stone);
        for (int side : new int[]{-1, 1}) {
            // Replaces the wall's trim at the two top corners, as the next jewel does at the top
            // centre.
            blocks.put(feet.m_7918_(side * radius, top, radius), jewel);
            blocks.put(feet.m_7918_(side * radius, snake ? 4 : 2, -radius), (snake ? Blocks.f_50386_ : Blocks.f_50701_).m_49966_());
        }
        blocks.put(feet.m_7918_(0, top, radius), jewel);
        // Three trim blocks sit just in front of the floor, at z=-radius-1.
        for (int x = -1; x <= 1; x++) blocks.put(feet.m_7918_(x, -1, -radius - 1), trim);
        return blocks;
    }

    static boolean canBuild(ServerLevel level, BlockPos feet, boolean snake) {
        int radius = snake ? 7 : 3;
        // Loads the four chunks at the layout's corners before any block is read.
        level.m_46745_(feet.m_7918_(-radius, 0, -radius - 1));
        level.m_46745_(feet.m_7918_(radius, 0, radius));
        level.m_46745_(feet.m_7918_(-radius, 0, radius));
        level.m_46745_(feet.m_7918_(radius, 0, -radius - 1));
        for (Map.Entry<BlockPos, BlockState> entry : plan(feet, snake).entrySet()) {
            BlockPos pos = entry.getKey();
            // The whole site is rejected if any spot is outside build height or the world border,
            // holds a block entity, or holds any fluid.
            if (level.m_151570_(pos) || !level.m_6857_().m_61937_(pos)
                || level.m_7702_(pos) != null || !level.m_6425_(pos).m_76178_()) return false;
            BlockState old = level.m_8055_(pos);
            // Floor spots must already have a sturdy top face and match one of two block tags or
            // one of three listed blocks. Spots at or above the feet must be air or replaceable.
            if (pos.m_123342_() < feet.m_123342_()) {
                if (!old.m_60783_(level, pos, Direction.UP) || !(old.m_204336_(BlockTags.f_13061_)
                    || old.m_204336_(BlockTags.f_144274_) || old.m_60713_(Blocks.f_152497_)
                    || old.m_60713_(Blocks.f_152537_) || old.m_60713_(Blocks.f_152544_))) return false;
            } else if (!old.m_60795_() && !old.m_247087_()) return false;
        }
        return true;
    }

    static void build(ServerLevel level, BlockPos feet, TamableAnimal sage, boolean snake) {
        plan(feet, snake).forEach((pos, state) -> level.m_7731_(pos, state, 3));
        seat(level, feet, sage, snake);
    }

    static void seat(ServerLevel level, BlockPos feet, TamableAnimal sage, boolean snake) {
        // Centres the sage on the feet block with yaw 180, facing negative z, away from the back
        // wall at +z.
        sage.m_7678_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5, 180.0F, 0.0F);
        sage.m_5616_(180.0F); sage.m_5618_(180.0F);
        sage.getPersistentData().m_128356_(POSITION, feet.m_121878_());
        sage.getPersistentData().m_128359_(DIMENSION, level.m_46472_().m_135782_().toString());
        sage.m_21837_(true);
        if (snake) sage.m_21839_(true);
        // Because seat records the throne, every seated sage also becomes a structure entry.
        SageThroneStructures.record(level, feet, snake);
    }

    public static final class RestGoal extends Goal {
        private final GamamaruEntity sage;
        public RestGoal(GamamaruEntity sage) { this.sage = sage; m_7021_(EnumSet.of(Flag.MOVE, Flag.JUMP)); }
        @Override public boolean m_8036_() {
            // Only untamed sages with no target, in the dimension where their throne was saved,
            // run this goal.
            return hasThrone(sage) && !sage.m_21824_() && sage.m_5448_() == null
                && sage.m_9236_().m_46472_().m_135782_().toString().equals(sage.getPersistentData().m_128461_(DIMENSION));
        }
        @Override public void m_8037_() {
            BlockPos pos = BlockPos.m_122022_(sage.getPersistentData().m_128454_(POSITION));
            // A squared distance below 0.5 counts as seated. Otherwise the sage walks back to the
            // block centre at speed 0.8.
            boolean home = sage.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5) < 0.5;
            sage.m_21837_(home);
            if (home) sage.m_21573_().m_26573_(); else sage.m_21573_().m_26519_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.8);
        }
        /**
         * Clears the sit flag whenever the goal stops.
         */
        @Override public void m_8041_() { sage.m_21837_(false); }
    }
}
