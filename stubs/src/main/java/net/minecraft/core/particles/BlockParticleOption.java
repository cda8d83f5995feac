// Stand-in for Minecraft 1.20.1: net.minecraft.core.particles.BlockParticleOption, as the mod uses it. Not the real class.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;
    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) { this.type = type; this.state = state; }
    public ParticleType<BlockParticleOption> m_6012_() { return type; }
}
