/*
 * Lets a player lift nearby tagged blocks into a temporary floating formation, reshape it into a
 * wall, cage, platform or stairs, and fire its front pieces as projectiles. A HajimeEntity caster
 * can only fire blocks taken from the ground around itself. For players, cast sends each method
 * either through gatherPlan and gather, through formationPlan and move, or to launch, and
 * surcharge prices the same plan beforehand through massCost. Every block change goes through
 * TemporaryJutsuBlocks under a random token, so that intact, clean and release can find those
 * blocks and undo them. ACTIVE holds at most one formation per player UUID. The level tick expires
 * or dissolves formations and refreshes their visuals, and a level unload drops them.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Temporary modular terrain technique for Green Rinnegan. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class GreenWorldshaping {
    /**
     * Block tag that eligible checks first, for both the player path and the HajimeEntity path, to
     * decide which blocks can be moved.
     */
    private static final TagKey<Block> MATERIALS = TagKey.m_203882_(
        Registries.f_256747_,
        new ResourceLocation("galdetra", "worldshaping_materials")
    );
    /**
     * Static map shared by all levels, from player UUID to that player's live formation; its size
     * is also the global formation count that cast compares with the formations limit.
     */
    private static final Map<UUID, Formation> ACTIVE = new HashMap<>();
    /**
     * AIR replaces each gathered source block; SOLID is placed at each suspended slot, and
     * aimedSurface lets rays pass through the caster's own SOLID blocks.
     */
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState SOLID = Blocks.f_50375_.m_49966_();

    /**
     * One moved block: where it came from, the state it had there, and the slot it now occupies;
     * move replaces the record instead of changing it.
     */
    private record Piece(BlockPos source, BlockState material, BlockPos position) {}

    /**
     * Live state of one gather: its level, the token that tags its temporary blocks, the absolute
     * tick at which it expires, its pieces in a fixed order that formationPlan targets are matched
     * to by index, and the tick until which the movement animation runs.
     */
    private static final class Formation {
        final ServerLevel level;
        final UUID token = UUID.randomUUID();
        final long expires;
        final List<Piece> pieces = new ArrayList<>();
        long movingUntil;

        Formation(ServerLevel level) {
            this.level = level;
            // Expiry is fixed here; later placements use only the time that remains, not a fresh
            // duration.
            this.expires = level.m_46467_() + GreenRinneganBalance.TERRAIN.duration.get();
        }
    }

    private GreenWorldshaping() {}

    /**
     * Prices a cast before it runs. For gather it plans fresh pieces from the aim; otherwise it
     * uses the current formation's pieces, or none, and launch narrows those to the volley. So the
     * shape methods charge for the whole formation, and with no formation the cost is 0.
     */
    public static int surcharge(ServerPlayer player, String method) {
        List<Piece> source = method.equals("gather")
            ? gatherPlan(player)
            : Optional.ofNullable(ACTIVE.get(player.m_20148_())).map(form -> form.pieces).orElse(List.of());
        if (method.equals("launch")) source = volley(player, source);
        return massCost(player, source);
    }

    /**
     * Only launch costs anything for a HajimeEntity; the price comes from the same ground scan
     * that the HajimeEntity cast fires.
     */
    static int surcharge(HajimeEntity caster, String method) {
        return method.equals("launch") ? massCost(caster, surfaceVolley(caster)) : 0;
    }

    /**
     * Each piece costs 1 plus half the material's hardness at its source position, rounded up,
     * with negative hardness counted as 0; the total is multiplied by massCost. Example: hardness
     * 1.5 gives 1 + ceil(0.75) = 2 units, so three such pieces with a massCost of 4 cost 24.
     */
    private static int massCost(LivingEntity caster, List<Piece> pieces) {
        int units = pieces.stream().mapToInt(piece ->
            1 + (int) Math.ceil(Math.max(0.0F, piece.material().m_60800_(caster.m_9236_(), piece.source())) / 2.0F)
        ).sum();
        return units * GreenRinneganBalance.TERRAIN.massCost.get();
    }

    /**
     * The player gate is checked first. Gather then needs no existing formation and room under the
     * global limit. Every other method needs a formation in the player's current level that is
     * still fully intact; a broken one is released before failing, so its remaining blocks are
     * restored.
     */
    public static boolean cast(ServerPlayer player, String method) {
        ServerLevel level = player.m_284548_();
        Formation active = ACTIVE.get(player.m_20148_());
        if (!player.m_36326_()) return GreenRinneganEvents.fail(player, "terrain_denied");
        if (method.equals("gather")) {
            if (active != null) return GreenRinneganEvents.fail(player, "terrain_active");
            if (ACTIVE.size() >= GreenRinneganBalance.TERRAIN.formations.get())
                return GreenRinneganEvents.fail(player, "terrain_limit");
            List<Piece> gathered = gatherPlan(player);
            return gathered.isEmpty() ? GreenRinneganEvents.fail(player, "terrain_aim") : gather(player, gathered);
        }
        // A formation in another level counts as none here, so the player must gather again; the
        // tick handler later dissolves the old formation because its owner is no longer in its
        // level.
        if (active == null || active.level != level) return GreenRinneganEvents.fail(player, "terrain_gather");
        if (!intact(active)) {
            release(player.m_20148_());
            return GreenRinneganEvents.fail(player, "terrain_dispersed");
        }
        if (method.equals("launch")) return launch(player, active);
        // The plan has to give exactly one target per piece; an empty list means the shape cannot
        // be built.
        List<BlockPos> target = formationPlan(player, method, active.pieces.size());
        return target.isEmpty() ? GreenRinneganEvents.fail(player, "terrain_shape") : move(player, active, target);
    }

    /**
     * Walks the look vector one block at a time up to range and stops before the first step that
     * lands in an unloaded chunk, outside the world border or outside the build height, so the
     * clip never reaches such positions. The clip then ignores this player's own SOLID blocks,
     * which lets the player aim at ground behind the floating formation.
     */
    private static BlockHitResult aimedSurface(ServerPlayer player, int range) {
        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        Vec3 end = eye;
        for (int distance = 1; distance <= range; distance++) {
            Vec3 next = eye.m_82549_(look.m_82490_(distance));
            BlockPos pos = BlockPos.m_274446_(next);
            if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)
                || level.m_151570_(pos)) break;
            end = next;
        }
        Formation active = ACTIVE.get(player.m_20148_());
        return level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, player) {
            // The caster's own suspended blocks don't stop the ray.
            @Override
            public VoxelShape m_45694_(BlockState state, BlockGetter world, BlockPos pos) {
                return active != null && state.m_60713_(Blocks.f_50375_)
                    && TemporaryJutsuBlocks.owns(level, pos, active.token)
                    ? Shapes.m_83040_() : super.m_45694_(state, world, pos);
            }
        });
    }

    /**
     * Builds the plan in two halves: first free suspension slots from reserve, then source blocks
     * from the 5x5x5 cube around the aimed block, nearest first. Sources are paired with slots in
     * order, so the result never holds more pieces than free slots, and never more than the blocks
     * limit.
     */
    private static List<Piece> gatherPlan(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        int range = GreenRinneganBalance.TERRAIN.range.get();
        BlockHitResult hit = aimedSurface(player, range);
        if (hit.m_6662_() != HitResult.Type.BLOCK) return List.of();
        BlockPos center = hit.m_82425_();
        List<BlockPos> sources = new ArrayList<>();
        for (BlockPos candidate : BlockPos.m_121940_(center.m_7918_(-2, -2, -2), center.m_7918_(2, 2, 2))) {
            // The iterable reuses one mutable position, so each candidate is copied as an
            // immutable one before it is stored.
            sources.add(candidate.m_7949_());
        }
        // Squared distance to the hit block orders the at most 125 candidates, so the closest
        // blocks are taken first.
        sources.sort(Comparator.comparingDouble(pos -> pos.m_123331_(center)));
        int limit = GreenRinneganBalance.TERRAIN.blocks.get();
        List<BlockPos> free = new ArrayList<>();
        // Tries up to three times the limit; with a limit of 6, indexes 0 to 17 are tried, and the
        // loop stops early once 6 slots pass.
        for (int i = 0; i < limit * 3 && free.size() < limit; i++) {
            BlockPos candidate = reserve(player, i);
            if (clear(player, candidate) && !crosses(player, candidate, candidate)) free.add(candidate);
        }
        List<Piece> selected = new ArrayList<>();
        for (BlockPos source : sources) {
            if (selected.size() == free.size()) break;
            // Skips sources that are out of reach, not modifiable by the player, or already
            // tracked by TemporaryJutsuBlocks, which keeps a block from being gathered twice.
            if (!inReach(player, source) || !level.m_7966_(player, source)
                || TemporaryJutsuBlocks.tracked(level, source)) continue;
            BlockState material = level.m_8055_(source);
            if (!eligible(level, source, material, MATERIALS)) continue;
            // The slot index is the number already selected, so a rejected source does not use up
            // a slot; if the path from a source to its slot is blocked, the same slot is offered
            // to the next source.
            BlockPos position = free.get(selected.size());
            if (!crosses(player, source, position)) selected.add(new Piece(source, material, position));
        }
        return selected;
    }

    /**
     * Armor stands never count. A spirit familiar with no caster, cast by the actor, or cast by an
     * ally of a player actor is not an enemy. Otherwise the Fire Release rule decides, and for a
     * player actor its allies are excluded on top of that rule.
     */
    static boolean enemy(LivingEntity actor, LivingEntity target) {
        if (target == null || target instanceof ArmorStand) return false;
        if (target instanceof SpiritFamiliarEntity spirit && (spirit.caster() == null
            || spirit.caster() == actor || actor instanceof ServerPlayer player
            && YachihokoJutsus.ally(player, spirit.caster()))) return false;
        return FireReleaseJutsus.enemy(actor, target) && !(actor instanceof ServerPlayer player
            && YachihokoJutsus.ally(player, target));
    }

    /**
     * A block is movable only if it carries the given tag, is outside the excluded BlockTags tag
     * and the four listed blocks, has non-negative hardness, has no block entity by either check,
     * holds no fluid, passes the state's shape test and is not a falling block.
     */
    static boolean eligible(ServerLevel level, BlockPos pos, BlockState state,
                            TagKey<Block> materials) {
        return state.m_204336_(materials) && !state.m_204336_(BlockTags.f_13075_)
            && !state.m_60713_(Blocks.f_50080_) && !state.m_60713_(Blocks.f_50723_)
            && !state.m_60713_(Blocks.f_50258_) && !state.m_60713_(Blocks.f_50446_)
            && state.m_60800_(level, pos) >= 0
            && !state.m_155947_() && state.m_60819_().m_76178_()
            && state.m_60838_(level, pos) && !(state.m_60734_() instanceof FallingBlock)
            && level.m_7702_(pos) == null;
    }

    /**
     * Works piece by piece: fire the break event and swap the source to AIR under the new token,
     * record the piece, then place SOLID at its slot. The piece is added before place, so a failed
     * placement is still covered by clean, which restores every recorded source and slot. The
     * formation enters ACTIVE only after every piece succeeds.
     */
    private static boolean gather(ServerPlayer player, List<Piece> pieces) {
        ServerLevel level = player.m_284548_();
        Formation formation = new Formation(level);
        for (Piece piece : pieces) {
            // A result of -1 from the break event means it was cancelled; the player's current
            // game mode is passed in.
            if (ForgeHooks.onBlockBreakEvent(level, player.f_8941_.m_9290_(),
                player, piece.source()) == -1 || !TemporaryJutsuBlocks.moveTerrain(level, piece.source(),
                piece.material(), AIR, GreenRinneganBalance.TERRAIN.duration.get(), formation.token)) {
                clean(formation);
                return GreenRinneganEvents.fail(player, "terrain_protected");
            }
            formation.pieces.add(piece);
            if (!place(player, formation, piece.position())) {
                clean(formation);
                return GreenRinneganEvents.fail(player, "terrain_suspend");
            }
        }
        ACTIVE.put(player.m_20148_(), formation);
        // The animation starts at each source, so the blocks appear to rise, and movingUntil set 8
        // ticks ahead keeps the tick handler's idle refresh from starting until that animation
        // ends.
        for (Piece piece : pieces) show(player, piece, piece.source(), 8);
        formation.movingUntil = level.m_46467_() + 8L;
        player.m_5661_(Component.m_237110_(
            "message.galdetra.green.terrain_gathered", pieces.size()), true);
        return true;
    }

    /**
     * Puts SOLID at target for the formation's remaining lifetime, at least 1 tick, with
     * moveTerrain keeping the original state, and only then fires the place event, using a
     * snapshot taken before the change. If the event is cancelled, the block is released under the
     * token and false is returned.
     */
    private static boolean place(ServerPlayer player, Formation formation, BlockPos target) {
        ServerLevel level = formation.level;
        if (!clear(player, target)) return false;
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, target);
        if (!TemporaryJutsuBlocks.moveTerrain(level, target, level.m_8055_(target), SOLID,
            Math.max(1, (int) (formation.expires - level.m_46467_())), formation.token)) {
            return false;
        }
        // The place event reports cancellation as true, so a false result means the placement
        // stands.
        if (!ForgeEventFactory.onBlockPlace(player, snapshot, Direction.UP)) return true;
        TemporaryJutsuBlocks.releaseTerrain(level, target, formation.token);
        return false;
    }

    /**
     * Maps a slot index to a position relative to where the player faces. Even indexes go right
     * and odd ones left, forward distance cycles 1 to 4 every two indexes, height alternates 2 and
     * 3 every eight, and the side offset grows by one every sixteen. Example: index 5 gives lift
     * 2, forward 3 and lateral -2; index 17 gives lift 2, forward 1 and lateral -3.
     */
    private static BlockPos reserve(ServerPlayer player, int index) {
        Direction facing = player.m_6350_();
        int side = index % 2 == 0 ? 1 : -1;
        int lift = 2 + index / 8 % 2;
        int forward = 1 + index / 2 % 4;
        int lateral = side * (2 + index / 16);
        return player.m_20183_().m_6630_(lift).m_5484_(facing, forward)
            .m_5484_(facing.m_122427_(), lateral);
    }

    /**
     * Lays out targets next to the aimed block face, or 4 blocks ahead when nothing is hit, in the
     * order the pieces will be matched. Any remaining count is then filled with reserve slots so
     * every piece gets a target, and the result is empty unless exactly count positions come out.
     */
    private static List<BlockPos> formationPlan(ServerPlayer player, String method, int count) {
        Direction facing = player.m_6350_();
        Direction right = facing.m_122427_();
        ServerLevel level = player.m_284548_();
        int range = GreenRinneganBalance.TERRAIN.range.get();
        BlockHitResult hit = aimedSurface(player, range);
        BlockPos origin = hit.m_6662_() == HitResult.Type.BLOCK
            ? hit.m_82425_().m_121945_(hit.m_82434_())
            : player.m_20183_().m_5484_(facing, 4);
        List<BlockPos> offsets = new ArrayList<>();
        switch (method) {
            case "wall" -> {
                // Rows up to five wide, centred on origin, stacked up to three high. Example: 7
                // pieces give width 5, so indexes 0 to 4 fill lateral -2 to 2 on the base row, and
                // indexes 5 and 6 sit at -2 and -1 one row up.
                int width = Math.min(5, count);
                for (int i = 0; i < Math.min(count, width * 3); i++) {
                    offsets.add(origin.m_5484_(right, i % width - width / 2).m_6630_(i / width));
                }
            }
            case "cage" -> {
                // Needs an enemy under the aim. Its box is widened by 0.12 on each horizontal side
                // and ringed by one block, which gives a hollow column from the feet to the top of
                // the box, a roof layer at top, and floor blocks only where the ground below has
                // no sturdy upper face.
                LivingEntity aimed = CanonExpansionEvents.aimed(player, range);
                if (!enemy(player, aimed)) return List.of();
                AABB box = aimed.m_20191_().m_82377_(0.12, 0.0, 0.12);
                int minX = (int) Math.floor(box.f_82288_) - 1, maxX = (int) Math.floor(box.f_82291_) + 1;
                int minZ = (int) Math.floor(box.f_82290_) - 1, maxZ = (int) Math.floor(box.f_82293_) + 1;
                int minY = (int) Math.floor(box.f_82289_), top = (int) Math.ceil(box.f_82292_);
                // Ring cells times height plus the roof, before any floor blocks, which is why
                // size is checked again after the loops. Example: a box spanning x and z from 0.2
                // to 0.8 and 1.8 tall, standing at y 64.0, gives min -1 and max 1 on both axes, a
                // height of 2, 8 ring cells and 1 roof cell, so 17 in all.
                long wallCount = (2L * (maxX - minX + 1) + 2L * (maxZ - minZ + 1) - 4L)
                    * (top - minY) + (maxX - minX - 1L) * (maxZ - minZ - 1L);
                if (wallCount > count) return List.of();
                for (int y = minY; y < top; y++) for (int x = minX; x <= maxX; x++)
                    for (int z = minZ; z <= maxZ; z++)
                        if (x == minX || x == maxX || z == minZ || z == maxZ) offsets.add(new BlockPos(x, y, z));
                for (int x = minX + 1; x < maxX; x++) for (int z = minZ + 1; z < maxZ; z++) {
                    offsets.add(new BlockPos(x, top, z));
                    BlockPos floor = new BlockPos(x, minY - 1, z);
                    if (!level.m_8055_(floor).m_60783_(level, floor, Direction.UP)) offsets.add(floor);
                }
                if (offsets.size() > count) return List.of();
            }
            case "platform" -> {
                // Three wide and up to five deep from origin; with no hit, origin drops to the
                // block below the player, one block ahead, so the platform sits at foot level.
                if (hit.m_6662_() != HitResult.Type.BLOCK) origin = player.m_20183_()
                    .m_7495_().m_5484_(facing, 1);
                for (int i = 0; i < Math.min(15, count); i++) {
                    offsets.add(origin.m_5484_(right, i % 3 - 1).m_5484_(facing, i / 3));
                }
            }
            case "stairs" -> {
                if (hit.m_6662_() != HitResult.Type.BLOCK) origin = player.m_20183_()
                    .m_5484_(facing, 1);
                // i / 3 drives both the forward step and the rise, so each row of three is one
                // block further and one block higher, and 15 pieces make five steps.
                for (int i = 0; i < Math.min(15, count); i++) {
                    offsets.add(origin.m_5484_(right, i % 3 - 1).m_5484_(facing, i / 3).m_6630_(i / 3));
                }
            }
            default -> {
                return List.of();
            }
        }
        // Reserve slots fill in for the remaining pieces and skip positions already planned. A
        // slot that already holds this formation's SOLID counts as usable because its piece may
        // move out. active is non-null here because cast checks it before this runs.
        Set<BlockPos> taken = new HashSet<>(offsets);
        Formation active = ACTIVE.get(player.m_20148_());
        for (int i = 0; i < count * 3 && offsets.size() < count; i++) {
            BlockPos spare = reserve(player, i);
            if (taken.contains(spare)) continue;
            if (clear(player, spare) || TemporaryJutsuBlocks.owns(level, spare, active.token)
                && level.m_8055_(spare).m_60713_(Blocks.f_50375_)) {
                if (!crosses(player, spare, spare)) {
                    taken.add(spare);
                    offsets.add(spare);
                }
            }
        }
        return offsets.size() == count ? offsets : List.of();
    }

    /**
     * Moves in three phases: check every destination, place SOLID at the new destinations, then
     * release the old positions that are no longer used and update the pieces by index.
     * Destinations the formation already occupies skip the clear check and are not placed again.
     * If a placement fails, only the newly created blocks are released, so the formation keeps its
     * previous shape.
     */
    private static boolean move(ServerPlayer player, Formation formation, List<BlockPos> target) {
        Set<BlockPos> old = new HashSet<>();
        for (Piece piece : formation.pieces) old.add(piece.position());
        for (int i = 0; i < target.size(); i++) {
            BlockPos destination = target.get(i);
            // The path for piece i is checked from its current slot, which relies on targets being
            // in the same order as pieces.
            if (crosses(player, formation.pieces.get(i).position(), destination)
                || !inReach(player, destination)
                || !formation.level.m_7966_(player, destination)
                || !old.contains(destination) && !clear(player, destination)) {
                return GreenRinneganEvents.fail(player, "terrain_path", destination.m_123344_());
            }
        }
        List<BlockPos> created = new ArrayList<>();
        for (BlockPos destination : target) {
            if (old.contains(destination)) continue;
            if (!place(player, formation, destination)) {
                for (BlockPos position : created)
                    TemporaryJutsuBlocks.releaseTerrain(formation.level, position, formation.token);
                return GreenRinneganEvents.fail(player, "terrain_place");
            }
            created.add(destination);
        }
        // Positions reused by the new shape stay placed; only the rest are released.
        old.removeAll(target);
        for (BlockPos position : old) TemporaryJutsuBlocks.releaseTerrain(formation.level, position, formation.token);
        for (int i = 0; i < target.size(); i++) {
            Piece previous = formation.pieces.get(i);
            Piece next = new Piece(previous.source(), previous.material(), target.get(i));
            formation.pieces.set(i, next);
            // Each piece animates from its old slot to its new one.
            show(player, next, previous.position(), 8);
        }
        formation.movingUntil = formation.level.m_46467_() + 8L;
        return true;
    }

    /**
     * Compares the squared distance from the eye to the block centre with range squared, for
     * example 256 when range is 16, and adds build-height, loaded-chunk and world-border checks.
     */
    private static boolean inReach(ServerPlayer player, BlockPos target) {
        int range = GreenRinneganBalance.TERRAIN.range.get();
        ServerLevel level = player.m_284548_();
        return Vec3.m_82512_(target).m_82557_(player.m_146892_()) <= range * range
            && !level.m_151570_(target) && level.m_46805_(target)
            && level.m_6857_().m_61937_(target);
    }

    /**
     * A slot is clear only if it is in reach, modifiable by the player, does not overlap the
     * player's own box, is accepted by TemporaryJutsuBlocks.canPlace, and no other entity passing
     * the filter below overlaps it.
     */
    private static boolean clear(ServerPlayer player, BlockPos target) {
        ServerLevel level = player.m_284548_();
        AABB block = new AABB(target);
        return inReach(player, target) && level.m_7966_(player, target)
            && !player.m_20191_().m_82381_(block)
            && TemporaryJutsuBlocks.canPlace(level, target)
            && level.m_6249_(player, block,
                entity -> entity.m_6084_() && !entity.m_5833_()
                    && entity.m_5829_()).isEmpty();
    }

    /**
     * True when a GreenPerfectCube obstructs the eye's line to either block, either block overlaps
     * a cube shell, or something is hit on the straight path between the two centres. Called with
     * from equal to to, it tests just that one block as seen from the eye.
     */
    private static boolean crosses(LivingEntity player, BlockPos from, BlockPos to) {
        ServerLevel level = (ServerLevel) player.m_9236_();
        Vec3 start = Vec3.m_82512_(from);
        Vec3 end = Vec3.m_82512_(to);
        return GreenPerfectCube.blocks(level, player.m_146892_(), start)
            || GreenPerfectCube.blocks(level, player.m_146892_(), end)
            || GreenPerfectCube.intersectsShell(level, new AABB(from))
            || GreenPerfectCube.intersectsShell(level, new AABB(to))
            || GreenPerfectCube.hit(level, start, end, 0.499) != null;
    }

    /**
     * Ranks pieces by the dot product of each block centre with the look vector, highest first,
     * and keeps at most launchCount of them.
     */
    private static List<Piece> volley(ServerPlayer player, List<Piece> pieces) {
        Vec3 look = player.m_20154_();
        return pieces.stream()
            .sorted(Comparator.comparingDouble((Piece piece) -> Vec3.m_82512_(piece.position()).m_82526_(look)).reversed())
            .limit(GreenRinneganBalance.TERRAIN.launchCount.get()).toList();
    }

    /**
     * All projectiles are spawned first. If any piece is out of reach, obstructed or fails to
     * spawn, those already spawned are discarded and no block changes. The fired pieces' slots and
     * sources are released only once every shot exists, and the formation leaves ACTIVE when no
     * pieces remain.
     */
    private static boolean launch(ServerPlayer player, Formation formation) {
        List<Piece> shot = volley(player, formation.pieces);
        // On a miss the target is the end of the clipped ray, so the volley still flies toward the
        // aim.
        Vec3 target = aimedSurface(player, GreenRinneganBalance.TERRAIN.range.get()).m_82450_();
        List<CanonJutsuProjectileEntity> shells = new ArrayList<>();
        for (Piece piece : shot) {
            if (!inReach(player, piece.position()) || crosses(player, piece.position(), piece.position())) {
                shells.forEach(Entity::m_146870_);
                return GreenRinneganEvents.fail(player, "terrain_reach");
            }
            CanonJutsuProjectileEntity projectile = shoot(formation.level, player, piece, target);
            if (projectile == null) {
                shells.forEach(Entity::m_146870_);
                return GreenRinneganEvents.fail(player, "terrain_volley");
            }
            shells.add(projectile);
        }
        for (Piece piece : shot) {
            TemporaryJutsuBlocks.releaseTerrain(formation.level, piece.position(), formation.token);
            TemporaryJutsuBlocks.releaseTerrain(formation.level, piece.source(), formation.token);
            // Piece is a record, so removal matches by value.
            formation.pieces.remove(piece);
        }
        if (formation.pieces.isEmpty()) ACTIVE.remove(player.m_20148_());
        return true;
    }

    /**
     * Fires from the slot centre toward target at speed 1.5 with no spread, shows the piece's
     * block as an item, and stores an absolute expiry 32 ticks ahead that tickShot enforces.
     * Returns null when the entity cannot be created or added to the level.
     */
    private static CanonJutsuProjectileEntity shoot(ServerLevel level, LivingEntity owner, Piece piece, Vec3 target) {
        CanonJutsuProjectileEntity projectile = GaldeTra.CANON_JUTSU_PROJECTILE.get().m_20615_(level);
        if (projectile == null) return null;
        Vec3 origin = Vec3.m_82512_(piece.position());
        Vec3 direction = target.m_82546_(origin).m_82541_();
        projectile.setKind(CanonJutsuProjectileEntity.WORLDSHAPED_BLOCK);
        projectile.m_37446_(new ItemStack(piece.material().m_60734_()));
        projectile.m_5602_(owner);
        projectile.m_146884_(origin);
        projectile.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 1.5F, 0.0F);
        projectile.getPersistentData().m_128356_("WorldshapeExpires", level.m_46467_() + 32L);
        return level.m_7967_(projectile) ? projectile : null;
    }

    /**
     * Scans positions within 2 blocks horizontally and 1 vertically of the block under the caster,
     * leaving out the caster's own column. It keeps sources that are eligible and that the caster
     * may destroy, and whose block above can take a piece, stopping at the smaller of launchCount
     * and blocks.
     */
    private static List<Piece> surfaceVolley(HajimeEntity caster) {
        ServerLevel level = (ServerLevel) caster.m_9236_();
        BlockPos floor = caster.m_20183_().m_7495_();
        int limit = Math.min(GreenRinneganBalance.TERRAIN.launchCount.get(),
            GreenRinneganBalance.TERRAIN.blocks.get());
        List<Piece> pieces = new ArrayList<>();
        for (BlockPos candidate : BlockPos.m_121925_(floor, 2, 1, 2)) {
            if (candidate.m_123341_() == floor.m_123341_() && candidate.m_123343_() == floor.m_123343_()) continue;
            BlockPos source = candidate.m_7949_();
            BlockPos position = source.m_7494_();
            if (!TemporaryJutsuBlocks.canPlace(level, position)
                || TemporaryJutsuBlocks.tracked(level, source) || crosses(caster, source, position)) continue;
            BlockState material = level.m_8055_(source);
            if (!eligible(level, source, material, MATERIALS)
                || !material.canEntityDestroy(level, source, caster)) continue;
            pieces.add(new Piece(source, material, position));
            if (pieces.size() == limit) break;
        }
        return pieces;
    }

    /**
     * The mob only launches, and only at a visible enemy within range while mob griefing is
     * allowed. Each source is set to AIR for 20 ticks under a fresh token, with no Formation kept,
     * and fired at the centre of the target's box. On any failure the loop stops, spawned shots
     * are discarded and every source is released, so a partial volley is never left behind.
     */
    static boolean cast(HajimeEntity caster, LivingEntity target, String method) {
        if (!method.equals("launch") || !(caster.m_9236_() instanceof ServerLevel level)
            || !enemy(caster, target) || !caster.m_142582_(target)
            || caster.m_20270_(target) > GreenRinneganBalance.TERRAIN.range.get()
            || !ForgeEventFactory.getMobGriefingEvent(level, caster)) return false;
        List<Piece> pieces = surfaceVolley(caster);
        if (pieces.isEmpty()) return false;
        UUID token = UUID.randomUUID();
        List<CanonJutsuProjectileEntity> shells = new ArrayList<>();
        for (Piece piece : pieces) {
            if (!ForgeEventFactory.onEntityDestroyBlock(caster, piece.source(), piece.material())
                || !TemporaryJutsuBlocks.moveTerrain(level, piece.source(), piece.material(),
                AIR, 20, token)) break;
            CanonJutsuProjectileEntity shot = shoot(level, caster, piece, target.m_20191_().m_82399_());
            if (shot == null) break;
            shells.add(shot);
        }
        if (shells.size() == pieces.size()) return true;
        shells.forEach(Entity::m_146870_);
        for (Piece piece : pieces)
            TemporaryJutsuBlocks.releaseTerrain(level, piece.source(), token);
        return false;
    }

    /**
     * Discards a shot once its owner is gone, dead, in another level or no longer active, once its
     * stored expiry passes, or when its next step would leave loaded chunks or the world border or
     * pass through a cube.
     */
    static void tickShot(CanonJutsuProjectileEntity shot, ServerLevel level) {
        Vec3 next = shot.m_20182_().m_82549_(shot.m_20184_());
        if (!(shot.m_19749_() instanceof LivingEntity owner)
            || owner.m_9236_() != level || !owner.m_6084_()
            || !GreenRinneganEvents.active(owner)
            || level.m_46467_() >= shot.getPersistentData().m_128454_("WorldshapeExpires")
            || !level.m_46805_(BlockPos.m_274446_(next))
            || !level.m_6857_().m_61937_(BlockPos.m_274446_(next))
            || GreenPerfectCube.blocks(level, shot.m_20182_(), next)) shot.m_146870_();
    }

    /**
     * Damages only enemies, with the configured blockDamage scaled by mastery, and shows the
     * impact effect; both are skipped if a cube lies between the shot and the hit point. The shot
     * is discarded in every case.
     */
    static void impact(CanonJutsuProjectileEntity shot, HitResult result) {
        if (shot.m_19749_() instanceof LivingEntity owner && owner.m_9236_() instanceof ServerLevel level
            && GreenRinneganEvents.active(owner)
            && !GreenPerfectCube.blocks(level, shot.m_20182_(), result.m_82450_())) {
            if (result instanceof EntityHitResult entity && entity.m_82443_() instanceof LivingEntity target
                && enemy(owner, target)) {
                target.m_6469_(shot.m_269291_().m_269390_(shot, owner), JutsuMastery.strength(owner,
                    "green_rinnegan", "worldshaping", GreenRinneganBalance.TERRAIN.blockDamage.get().floatValue()));
            }
            JutsuVisuals.send(owner, JutsuVisuals.Shape.IMPACT, result.m_82450_(), result.m_82450_(),
                0x44F796, 0.65, 8);
        }
        shot.m_146870_();
    }

    private static void show(ServerPlayer player, Piece piece, BlockPos from, int ticks) {
        // The id comes from the source position, so each refresh updates the same visual while the
        // piece moves; masking the sign bit keeps it non-negative.
        int id = piece.source().hashCode() & 0x7fffffff;
        JutsuVisuals.refresh(player, JutsuVisuals.Shape.WORLDSHAPED_TERRAIN, Vec3.m_82512_(from),
            Vec3.m_82512_(piece.position()), Block.m_49956_(piece.material()), 1.0D, ticks, id);
    }

    /**
     * A formation stays intact only while TemporaryJutsuBlocks still attributes every slot and
     * every source to its token.
     */
    private static boolean intact(Formation formation) {
        return formation.pieces.stream().allMatch(piece ->
            TemporaryJutsuBlocks.owns(formation.level, piece.position(), formation.token)
                && TemporaryJutsuBlocks.owns(formation.level, piece.source(), formation.token));
    }

    /**
     * Releases every slot, then every source, under the token; it does not touch ACTIVE, so
     * callers remove the entry themselves.
     */
    private static void clean(Formation formation) {
        for (Piece piece : formation.pieces) {
            TemporaryJutsuBlocks.releaseTerrain(formation.level, piece.position(), formation.token);
        }
        for (Piece piece : formation.pieces) {
            TemporaryJutsuBlocks.releaseTerrain(formation.level, piece.source(), formation.token);
        }
    }

    static void release(UUID player) {
        // The entry is removed first, so a second call finds nothing and does no further work.
        Formation formation = ACTIVE.remove(player);
        if (formation != null) clean(formation);
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs at the end phase of each server level's tick and handles only the formations that
        // belong to that level.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        long now = level.m_46467_();
        Iterator<Map.Entry<UUID, Formation>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Formation> entry = it.next();
            Formation formation = entry.getValue();
            if (formation.level != level) continue;
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(entry.getKey());
            // A formation dissolves at expiry, when its owner is offline, in another level, dead
            // or inactive, when any of its blocks was disturbed, or when any piece falls out of
            // reach as the player moves. The iterator's remove lets the map shrink during the loop
            // without a concurrent modification error.
            if (now >= formation.expires || player == null || player.m_9236_() != level || !player.m_6084_()
                || !GreenRinneganEvents.active(player) || !intact(formation)
                || formation.pieces.stream().anyMatch(piece -> !inReach(player, piece.position()))) {
                clean(formation);
                it.remove();
                continue;
            }
            // After the move animation ends, visuals refresh every 8 ticks and last 10 ticks each,
            // so they overlap; with movingUntil at 100, refreshes happen at 100, 108, 116 and so
            // on.
            if (now >= formation.movingUntil && (now - formation.movingUntil) % 8L == 0L) {
                for (Piece piece : formation.pieces) show(player, piece, piece.position(), 10);
            }
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Restores and drops every formation tied to the level that is unloading.
        ACTIVE.entrySet().removeIf(entry -> {
            if (entry.getValue().level != event.getLevel()) return false;
            clean(entry.getValue());
            return true;
        });
    }
}
