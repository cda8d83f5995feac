// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.boss.enderdragon.EndCrystal, as the mod uses it. Not the real class.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {
    public EndCrystal(EntityType<? extends EndCrystal> type, Level level) { super(type, level); }
    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
    private boolean showBottom = true;
    public int f_31032_; // time
    /**
     * Only counts ticks; the game also places fire at its block during a dragon fight.
     */
    @Override public void m_8119_() { f_31032_++; super.m_8119_(); }
    public void m_31056_(boolean v) { showBottom = v; }
    public boolean m_31065_() { return showBottom; }
    @Override public boolean m_6087_() { return true; }
}
