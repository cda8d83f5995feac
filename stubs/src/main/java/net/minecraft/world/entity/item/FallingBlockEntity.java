// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.item.FallingBlockEntity, as the mod uses it. Not the real class.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    private BlockState blockState;
    public int f_31942_; // time
    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) { super(type, level); }
    @Override protected void m_8097_() {}
    public BlockState m_31980_() { return blockState; }
    /**
     * Saves only Time; the game also saves the block state and drop settings.
     */
    @Override protected void m_7380_(CompoundTag tag) { tag.m_128405_("Time", f_31942_); }
    @Override protected void m_7378_(CompoundTag tag) { f_31942_ = tag.m_128451_("Time"); }
}
