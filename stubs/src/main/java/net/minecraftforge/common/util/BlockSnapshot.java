// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.common.util.BlockSnapshot, as the mod uses it. Not the real class.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** The block at a position when the snapshot was taken (the replaced block), and the level to read the current one from. */
public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final int flags;
    private final BlockState state;

    public BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState state, int flags) {
        this.dim = dim; this.level = level; this.pos = pos.m_7949_(); this.state = state; this.flags = flags;
    }
    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) { return create(dim, level, pos, 3); }
    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, int flag) {
        return new BlockSnapshot(dim, level, pos, level.m_8055_(pos), flag);
    }
    public BlockState getCurrentBlock() { return level.m_8055_(pos); }
    public BlockState getReplacedBlock() { return state; }
    public LevelAccessor getLevel() { return level; }
    public ResourceKey<Level> getDimension() { return dim; }
    public BlockPos getPos() { return pos; }
    public int getFlag() { return flags; }
    /** Puts the replaced block back. */
    public boolean restore() { return level.m_7731_(pos, state, flags); }
}
