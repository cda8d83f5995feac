// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.LevelReader (with EntityGetter's and CollisionGetter's members), as the mod uses it. Not the real class.
// A reader that holds no entities finds none; Level overrides the entity lookups with its own list.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelReader extends BlockGetter {
    default boolean m_46805_(BlockPos pos) { return true; } // hasChunkAt: the whole world is present here
    default boolean m_46749_(BlockPos pos) { return m_46805_(pos); } // isLoaded
    default boolean m_46739_(BlockPos pos) { return !m_151570_(pos) && Math.abs(pos.m_123341_()) < 30000000 && Math.abs(pos.m_123343_()) < 30000000; } // isInWorldBounds
    default ChunkAccess m_6325_(int x, int z) { return new ChunkAccess(this, new ChunkPos(x, z)) {}; } // getChunk
    default ChunkAccess m_6522_(int x, int z, net.minecraft.world.level.chunk.ChunkStatus status, boolean require) { return m_6325_(x, z); } // getChunk
    default ChunkAccess m_46819_(int x, int z, net.minecraft.world.level.chunk.ChunkStatus status) { return m_6325_(x, z); } // getChunk
    default ChunkAccess m_46865_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); } // getChunk
    /**
     * Plains everywhere, while the game picks each position's biome through its biome manager.
     */
    default Holder<Biome> m_204166_(BlockPos pos) { return Biome.plains(); } // getBiome
    /**
     * The game reads a heightmap that its chunk keeps up to date; here the column is scanned from
     * the top on each call.
     */
    default int m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) { // getHeight: above the column's highest block the type counts
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) if (type.m_64299_().test(m_8055_(p.m_122178_(x, y, z)))) return y + 1;
        return m_141937_();
    }
    default BlockPos m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_()); } // getHeightmapPos
    default int m_5736_() { return 63; } // getSeaLevel
    default DimensionType m_6042_() { return DimensionType.OVERWORLD; } // dimensionType
    default int m_143344_() { return m_6042_().logicalHeight(); } // getLogicalHeight
    default <T> net.minecraft.core.HolderLookup<T> m_246945_(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) { return m_9598_().m_255025_(key); } // holderLookup
    default RegistryAccess m_9598_() { return RegistryAccess.BUILTIN; } // registryAccess
    /**
     * A new default border on each call, so changes made to it are lost; the game's level keeps
     * one border.
     */
    default WorldBorder m_6857_() { return new WorldBorder(); } // getWorldBorder
    default boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); } // isEmptyBlock

    // light: sky light where nothing above occludes, block light from the block itself
    default boolean m_45527_(BlockPos pos) { // canSeeSky
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = pos.m_123342_() + 1; y < m_151558_(); y++) {
            BlockState s = m_8055_(p.m_122178_(pos.m_123341_(), y, pos.m_123343_()));
            if (!s.m_60795_() && (s.m_60815_() || !s.m_60819_().m_76178_())) return false;
        }
        return true;
    }
    /**
     * Sky light is only 15 or 0, as canSeeSky decides; the game's light engine lets both layers
     * spread and fade across neighbouring blocks.
     */
    default int m_45517_(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY ? (m_45527_(pos) ? 15 : 0) : m_7146_(pos); } // getBrightness
    default int m_45524_(BlockPos pos, int skyDarken) { return Math.max(m_45517_(LightLayer.SKY, pos) - skyDarken, m_45517_(LightLayer.BLOCK, pos)); } // getMaxLocalRawBrightness
    default int m_46803_(BlockPos pos) { return m_45524_(pos, 0); } // getMaxLocalRawBrightness

    // blocks in a box
    default Stream<BlockState> m_45556_(AABB box) { // getBlockStates
        List<BlockState> out = new ArrayList<>();
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82289_), Mth.m_14107_(box.f_82290_)),
                new BlockPos(Mth.m_14107_(box.f_82291_ - 1.0E-7), Mth.m_14107_(box.f_82292_ - 1.0E-7), Mth.m_14107_(box.f_82293_ - 1.0E-7)))) out.add(m_8055_(p));
        return out.stream();
    }
    default boolean m_46855_(AABB box) { return m_45556_(box).anyMatch(s -> !s.m_60819_().m_76178_()); } // containsAnyLiquid

    // collisions
    default boolean m_45756_(Entity entity, AABB box) { return !m_186434_(entity, box).iterator().hasNext(); } // noCollision
    default Iterable<VoxelShape> m_186434_(Entity entity, AABB box) { // getBlockCollisions: shapes in world coordinates
        CollisionContext ctx = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
        List<VoxelShape> out = new ArrayList<>();
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(Mth.m_14107_(box.f_82288_) - 1, Mth.m_14107_(box.f_82289_) - 1, Mth.m_14107_(box.f_82290_) - 1),
                new BlockPos(Mth.m_14107_(box.f_82291_) + 1, Mth.m_14107_(box.f_82292_) + 1, Mth.m_14107_(box.f_82293_) + 1))) {
            BlockState s = m_8055_(p);
            if (s.m_60795_()) continue;
            VoxelShape shape = s.m_60742_(this, p, ctx);
            for (AABB b : shape.m_83299_()) if (b.m_82338_(p).m_82381_(box)) { out.add(shape.m_83216_(p.m_123341_(), p.m_123342_(), p.m_123343_())); break; }
        }
        return out;
    }
    default Iterable<VoxelShape> m_183134_(Entity entity, AABB box) { return m_186434_(entity, box); } // getCollisions
    default boolean m_46832_(BlockPos from, BlockPos to) { return true; } // hasChunksAt
    default boolean m_45772_(AABB box) { return m_45756_(null, box); } // noCollision
    default boolean m_45786_(Entity entity) { return m_45756_(entity, entity.m_20191_()); } // noCollision
    default boolean m_45784_(Entity entity) { // isUnobstructed
        return m_6249_(entity, entity.m_20191_(), e -> !e.m_213877_() && (e instanceof LivingEntity || e.m_5829_()) && !entity.m_20365_(e)).isEmpty();
    }

    // entities (EntityGetter)
    default List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) { return List.of(); } // getEntities
    default List<Entity> m_45933_(Entity except, AABB box) { return m_6249_(except, box, e -> !e.m_5833_()); } // getEntities
    default <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) { // getEntities
        List<T> out = new ArrayList<>();
        for (Entity e : m_6249_(null, box, e -> true)) { T t = test.m_141992_(e); if (t != null && filter.test(t)) out.add(t); }
        return out;
    }
    default <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) { return m_142425_(EntityTypeTest.m_156916_(type), box, filter); } // getEntitiesOfClass
    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> !e.m_5833_()); } // getEntitiesOfClass
    default List<? extends Player> m_6907_() { return List.of(); } // players
    default Player m_46003_(UUID id) { for (Player p : m_6907_()) if (id.equals(p.m_20148_())) return p; return null; } // getPlayerByUUID
    default Player m_45924_(double x, double y, double z, double range, boolean creativeToo) { // getNearestPlayer
        Player best = null; double bestD = Double.MAX_VALUE;
        for (Player p : m_6907_()) {
            if (!creativeToo && p.m_5833_()) continue;
            double d = p.m_20275_(x, y, z);
            if ((range < 0 || d < range * range) && d < bestD) { best = p; bestD = d; }
        }
        return best;
    }
    default boolean m_45914_(double x, double y, double z, double range) { // hasNearbyAlivePlayer
        for (Player p : m_6907_()) if (!p.m_5833_() && p.m_6084_() && p.m_20275_(x, y, z) < range * range) return true;
        return false;
    }
    default Player m_45930_(Entity from, double range) { return m_45924_(from.m_20185_(), from.m_20186_(), from.m_20189_(), range, false); } // getNearestPlayer
}
