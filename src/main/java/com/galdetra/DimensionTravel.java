/*
 * Sends entities between positions and dimensions, and keeps a stack of places they can return to.
 * Each return point is a compound with Dimension, X, Y, Z, Yaw and Pitch, plus an optional nested
 * Previous, stored under RETURN_POINT. remember pushes a point, remembered reads the top one,
 * forget pops it, and copyReturn carries the stack onto a replacement player. safe decides whether
 * an entity's box fits at a feet position. safeReturn searches rings of columns for such a spot,
 * and transfer moves the entity only after safe passes.
 */
package com.galdetra;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.util.ITeleporter;

import org.jetbrains.annotations.Nullable;

/**
 * Shared helpers for techniques that send an entity to another dimension:
 * safe arrival checks and a stored chain of return points.
 */
public final class DimensionTravel {
    /**
     * Key of the top return-point compound inside the data chosen by data().
     */
    public static final String RETURN_POINT = "galdetra:dimension_return";

    /**
     * Parsed form of one stored point, produced only by readPoint after validation.
     */
    public record ReturnPoint(ResourceKey<Level> dimension, Vec3 position,
                              float yaw, float pitch) {}

    private DimensionTravel() { }

    /**
     * Players keep the stack inside the PERSISTED_NBT_TAG sub-compound, which is created here if
     * absent. Other entities use their persistent-data root directly.
     */
    private static CompoundTag data(Entity entity) {
        CompoundTag root = entity.getPersistentData();
        if (!(entity instanceof Player)) return root;
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) {
            root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return root.m_128469_(Player.PERSISTED_NBT_TAG);
    }

    /**
     * Records the entity's dimension id, position and rotation without any validation; readPoint
     * does the checking on read.
     */
    static CompoundTag capture(Entity entity) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Dimension", entity.m_9236_().m_46472_().m_135782_().toString());
        t.m_128347_("X", entity.m_20185_());
        t.m_128347_("Y", entity.m_20186_());
        t.m_128347_("Z", entity.m_20189_());
        t.m_128350_("Yaw", entity.m_146908_());
        t.m_128350_("Pitch", entity.m_146909_());
        return t;
    }

    /** Records the current position, keeping earlier return points as a bounded "Previous" chain. */
    public static void remember(Entity entity) {
        CompoundTag remembered = capture(entity);
        // A stored top that fails to parse counts as absent. The new point then replaces it and
        // the old chain is dropped.
        if (remembered(entity) != null) {
            // Trimming works on a copy, so the stored tag changes only when the new compound is
            // written at the end.
            CompoundTag original = data(entity).m_128469_(RETURN_POINT).m_6426_();
            CompoundTag cursor = original;
            // When depth reaches 6, the cursor is at the seventh entry, and its Previous is cut.
            // The old chain keeps 7 entries, so with the new top at most 8 points are stored.
            for (int depth = 0; cursor.m_128425_("Previous", 10); depth++) {
                if (depth >= 6) { cursor.m_128473_("Previous"); break; }
                cursor = cursor.m_128469_("Previous");
            }
            remembered.m_128365_("Previous", original);
        }
        data(entity).m_128365_(RETURN_POINT, remembered);
    }

    @Nullable
    public static ReturnPoint remembered(Entity entity) {
        // Type id 10 is the NBT compound type, so a missing or wrongly typed entry yields null.
        if (!data(entity).m_128425_(RETURN_POINT, 10)) return null;
        return readPoint(data(entity).m_128469_(RETURN_POINT));
    }

    @Nullable
    static ReturnPoint readPoint(CompoundTag t) {
        // A blank dimension id is rejected before parsing.
        if (t.m_128461_("Dimension").isBlank()) return null;
        ResourceLocation id = ResourceLocation.m_135820_(t.m_128461_("Dimension"));
        double x = t.m_128459_("X"), y = t.m_128459_("Y"), z = t.m_128459_("Z");
        float yaw = t.m_128457_("Yaw"), pitch = t.m_128457_("Pitch");
        // An unparseable id, or any non-finite coordinate or angle, rejects the whole point rather
        // than returning a partial one.
        if (id == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Float.isFinite(yaw) || !Float.isFinite(pitch)) return null;
        return new ReturnPoint(ResourceKey.m_135785_(Registries.f_256858_, id),
                new Vec3(x, y, z), yaw, pitch);
    }

    /** Removes the newest return point, restoring the previous one if there is any. */
    public static void forget(Entity entity) {
        CompoundTag data = data(entity);
        CompoundTag current = data.m_128469_(RETURN_POINT);
        // The Previous compound is copied before it becomes the new top. With no Previous, the key
        // is simply removed, and forgetting on an empty stack does nothing.
        if (current.m_128425_("Previous", 10)) {
            data.m_128365_(RETURN_POINT, current.m_128469_("Previous").m_6426_());
        } else data.m_128473_(RETURN_POINT);
    }

    /**
     * Copies the raw tag without parsing it, and only when the old player has one; otherwise the
     * replacement keeps whatever it already had.
     */
    static void copyReturn(Player oldPlayer, Player replacement) {
        Tag tag = data(oldPlayer).m_128423_(RETURN_POINT);
        if (tag != null) data(replacement).m_128365_(RETURN_POINT, tag.m_6426_());
    }

    /**
     * The public check always requires ground under the feet.
     */
    public static boolean safe(ServerLevel level, Entity entity, Vec3 feet) {
        return safe(level, entity, feet, true);
    }

    static boolean safe(ServerLevel level, Entity entity, Vec3 feet, boolean requireGround) {
        if (!Double.isFinite(feet.f_82479_) || !Double.isFinite(feet.f_82480_)
                || !Double.isFinite(feet.f_82481_)) return false;
        // GreenPerfectCube can veto the destination before any geometry is checked.
        if (!GreenPerfectCube.allowsTeleport(entity, level, feet)) return false;
        // The entity's current box is moved by (feet minus current position), so the same-sized
        // box is tested at the destination.
        AABB box = entity.m_20191_().m_82383_(feet.m_82546_(entity.m_20182_()));
        WorldBorder border = level.m_6857_();
        // The box must start at least one block above the level's minimum height, stay below its
        // top limit, lie inside the world border, have no collisions and pass one more level
        // check.
        if (box.f_82289_ < level.m_141937_() + 1 || box.f_82292_ >= level.m_151558_()
                || box.f_82288_ < border.m_61955_() || box.f_82291_ > border.m_61957_()
                || box.f_82290_ < border.m_61956_() || box.f_82293_ > border.m_61958_()
                || !level.m_45756_(entity, box) || level.m_46855_(box)) return false;
        // The block row just under the feet: feet at 64.0 give floor(63.999) = 63.
        int groundY = Mth.m_14107_(feet.f_82480_ - 0.001);
        // Each block under the box footprint, inset by 0.001 so an edge exactly on a block
        // boundary adds no neighbour, must have a non-empty collision shape with no fluid. The top
        // of that shape must sit within 0.01 of the feet; for example, feet at 64.5 pass over a
        // shape whose top is 0.5 in block 64.
        if (requireGround) for (BlockPos pos : BlockPos.m_121940_(
                BlockPos.m_274561_(box.f_82288_ + 0.001, groundY, box.f_82290_ + 0.001),
                BlockPos.m_274561_(box.f_82291_ - 0.001, groundY, box.f_82293_ - 0.001))) {
            BlockState state = level.m_8055_(pos);
            VoxelShape shape = state.m_60812_(level, pos);
            if (shape.m_83281_() || Math.abs(pos.m_123342_() + shape.m_83297_(Direction.Axis.Y)
                    - feet.f_82480_) > 0.01 || !state.m_60819_().m_76178_()) return false;
        }
        // A scan 0.1 wider than the box, from the ground row up to the box top, fails on any block
        // holding fluid, in the tag, or of one of the listed types.
        for (BlockPos pos : BlockPos.m_121940_(
                BlockPos.m_274561_(box.f_82288_ - 0.1, groundY, box.f_82290_ - 0.1),
                BlockPos.m_274561_(box.f_82291_ + 0.1, box.f_82292_, box.f_82293_ + 0.1))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60819_().m_76178_() && !state.m_204336_(BlockTags.f_13076_)
                    && !state.m_60713_(Blocks.f_50450_) && !state.m_60713_(Blocks.f_50128_)
                    && !state.m_60713_(Blocks.f_50683_) && !state.m_60713_(Blocks.f_50684_)
                    && !state.m_60713_(Blocks.f_50070_) && !state.m_60713_(Blocks.f_50685_)
                    && !state.m_60713_(Blocks.f_152499_)) continue;
            return false;
        }
        return true;
    }

    @Nullable
    static Vec3 safeReturn(ServerLevel level, Entity entity, Vec3 desired) {
        // A point outside the world border is replaced by a position taken from the level before
        // the search.
        if (!level.m_6857_().m_61937_(BlockPos.m_274446_(desired))) {
            desired = Vec3.m_82539_(level.m_220360_());
        }
        BlockPos center = BlockPos.m_274446_(desired);
        level.m_46865_(center);
        // The exact desired point is tried first, and returned unchanged if it passes.
        if (safe(level, entity, desired)) return desired;
        // Rings of radius 0 to 8 around the center. The continue keeps only cells whose larger
        // offset equals the radius, so ring r has 8r cells and at most 289 columns are tried,
        // nearest ring first.
        for (int radius = 0; radius <= 8; radius++) for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++) {
                if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                int bx = center.m_123341_() + x, bz = center.m_123343_() + z;
                // Each candidate stands at the heightmap top of its column, ignoring leaves, so
                // only surface spots are tried.
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
                Vec3 feet = Vec3.m_82539_(new BlockPos(bx, y, bz));
                if (safe(level, entity, feet)) return feet;
            }
        // Null when none of the candidate columns passes safe.
        return null;
    }

    @Nullable
    public static Entity transfer(Entity entity, ServerLevel destination, Vec3 feet,
                                  float yaw, float pitch) {
        // Removed or dead entities, and unsafe destinations, return null without moving anything.
        if (entity.m_213877_() || !entity.m_6084_() || !safe(destination, entity, feet)) return null;
        Entity moved;
        if (entity instanceof ServerPlayer player) {
            player.m_8999_(destination, feet.f_82479_, feet.f_82480_, feet.f_82481_, yaw, pitch);
            // The player teleport counts as a success only if the player is in the destination
            // level afterwards.
            moved = player.m_9236_() == destination ? player : null;
        } else if (entity.m_9236_() == destination) {
            // Same-level moves skip the dimension change: the entity is detached by the first
            // call, then placed with the given rotation.
            entity.m_8127_();
            entity.m_7678_(feet.f_82479_, feet.f_82480_, feet.f_82481_, yaw, pitch);
            moved = entity;
        } else {
            // This teleporter places the entity exactly at feet with zero velocity and the given
            // rotation, repositions it with false, and plays no teleport sound.
            moved = entity.changeDimension(destination, new ITeleporter() {
                @Override
                public Entity placeEntity(Entity traveling, ServerLevel origin, ServerLevel target,
                                          float rotation,
                                          Function<Boolean, Entity> reposition) {
                    return reposition.apply(false);
                }

                @Override
                public PortalInfo getPortalInfo(
                        Entity traveling, ServerLevel target,
                        Function<ServerLevel, PortalInfo> fallback) {
                    return new PortalInfo(
                            feet, Vec3.f_82478_, yaw, pitch);
                }

                @Override
                public boolean playTeleportSound(ServerPlayer player, ServerLevel origin,
                                                 ServerLevel target) {
                    return false;
                }
            });
        }
        // Each successful path ends with the moved entity's motion set to zero and a field reset
        // to 0.
        if (moved != null) { moved.f_19789_ = 0; moved.m_20256_(Vec3.f_82478_); }
        return moved;
    }

}
