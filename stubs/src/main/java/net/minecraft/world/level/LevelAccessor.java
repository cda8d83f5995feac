// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.LevelAccessor (with LevelWriter's members), as the mod uses it. Not the real class.
// An accessor that holds no blocks or entities writes nothing; Level overrides the writes.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public interface LevelAccessor extends LevelReader {
    default boolean m_7731_(BlockPos pos, BlockState state, int flags) { return false; } // setBlock
    default boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursion) { return m_7731_(pos, state, flags); } // setBlock
    default boolean m_7471_(BlockPos pos, boolean moved) { // removeBlock
        FluidState fluid = m_6425_(pos);
        return m_7731_(pos, fluid.m_76188_(), 3 | (moved ? 64 : 0));
    }
    default boolean m_46961_(BlockPos pos, boolean drop) { return m_46953_(pos, drop, null); } // destroyBlock
    default boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) { return m_7740_(pos, drop, breaker, 512); } // destroyBlock
    default boolean m_7740_(BlockPos pos, boolean drop, Entity breaker, int recursion) { // destroyBlock
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        return m_6933_(pos, m_6425_(pos).m_76188_(), 3, recursion);
    }
    default boolean m_7967_(Entity entity) { return false; } // addFreshEntity
    default boolean m_180807_(BlockPos pos) { return true; } // ensureCanWrite
    default void m_186460_(BlockPos pos, Block block, int delay) {} // scheduleTick
    default void m_186469_(BlockPos pos, Fluid fluid, int delay) {} // scheduleTick
    default void m_6289_(BlockPos pos, Block block) {} // blockUpdated: no stand-in block reacts to its neighbours
    default void m_46672_(BlockPos pos, Block block) {} // updateNeighborsAt: likewise

    default boolean m_5776_() { return false; } // isClientSide
    default MinecraftServer m_7654_() { return null; } // getServer: none for a level without a server
    default RandomSource m_213780_() { return RandomSource.m_216327_(); } // getRandom
    default Difficulty m_46791_() { return Difficulty.NORMAL; } // getDifficulty
    default DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(m_46791_()); } // getCurrentDifficultyAt
    default long m_8044_() { return 0L; } // dayTime
    // sound and particles reach no one here
    default void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {} // playSound
    default void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {} // addParticle
}
