// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.carver.WorldCarver, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * The bounds that carveEllipsoid uses match the game's carver. Here, though, it replaces every
 * cell the aquifer fills, whatever block was there. The game first checks the configuration's
 * replaceable blocks, and it marks placed fluids for later updates when the aquifer asks.
 */
public abstract class WorldCarver<C extends CarverConfiguration> {
    private final Codec<C> configCodec;

    public WorldCarver(Codec<C> codec) { this.configCodec = codec; }

    public int m_65073_() { return 4; } // getRange
    public abstract boolean m_213788_(CarvingContext context, C config, ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomes, RandomSource random, Aquifer aquifer, ChunkPos origin, CarvingMask mask); // carve
    public abstract boolean m_214133_(C config, RandomSource random); // isStartChunk

    // carves the part of the ellipsoid around (x, y, z) that lies in the chunk; the aquifer decides what fills each cell
    protected boolean m_190753_(CarvingContext context, C config, ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomes, Aquifer aquifer, // carveEllipsoid
            double x, double y, double z, double horizontalRadius, double verticalRadius, CarvingMask mask, CarveSkipChecker skip) {
        ChunkPos cp = chunk.m_7697_();
        if (Math.abs(x - cp.m_151390_()) > 16 + horizontalRadius * 2 || Math.abs(z - cp.m_151393_()) > 16 + horizontalRadius * 2) return false;
        boolean carved = false;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int minY = Math.max((int) Math.floor(y - verticalRadius) - 1, context.m_142201_() + 1), maxY = Math.min((int) Math.floor(y + verticalRadius) + 1, context.m_142201_() + context.m_142208_() - 8);
        for (int bx = cp.m_45604_(); bx <= cp.m_45608_(); bx++) {
            double sx = (bx + 0.5 - x) / horizontalRadius;
            if (sx * sx >= 1.0) continue;
            for (int bz = cp.m_45605_(); bz <= cp.m_45609_(); bz++) {
                double sz = (bz + 0.5 - z) / horizontalRadius;
                if (sx * sx + sz * sz >= 1.0) continue;
                for (int by = maxY; by > minY; by--) {
                    double sy = (by - 0.5 - y) / verticalRadius;
                    if (skip.m_159425_(context, sx, sy, sz, by) || mask.m_187594_(bx, by, bz)) continue;
                    mask.m_187585_(bx, by, bz);
                    BlockState fill = aquifer.m_207104_(new DensityFunction.SinglePointContext(bx, by, bz), 0.0);
                    if (fill != null && chunk.m_6978_(p.m_122178_(bx, by, bz), fill, false) != null) carved = true;
                }
            }
        }
        return carved;
    }

    public interface CarveSkipChecker {
        boolean m_159425_(CarvingContext context, double x, double y, double z, int blockY); // shouldSkip
    }
}
