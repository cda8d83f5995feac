// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.Display, as the mod uses it. Not the real class.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private CompoundTag transformation = new CompoundTag();
    protected Display(EntityType<?> type, Level level) { super(type, level); f_19794_ = true; }
    @Override protected void m_8097_() {}
    /**
     * Only the transformation is kept, as a raw tag; the game decodes it and also loads billboard,
     * brightness, view range and more.
     */
    @Override protected void m_7378_(CompoundTag tag) { if (tag.m_128441_("transformation")) transformation = tag.m_128469_("transformation").m_6426_(); }
    @Override protected void m_7380_(CompoundTag tag) { tag.m_128365_("transformation", transformation.m_6426_()); }
    public static class BlockDisplay extends Display {
        private CompoundTag blockState = new CompoundTag();
        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }
        public CompoundTag blockStateTag() { return blockState; }
        @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); if (tag.m_128441_("block_state")) blockState = tag.m_128469_("block_state").m_6426_(); }
        @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128365_("block_state", blockState.m_6426_()); }
    }
}
