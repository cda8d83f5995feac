// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.boss.EnderDragonPart, as the mod uses it. Not the real class.
package net.minecraft.world.entity.boss;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPart extends net.minecraftforge.entity.PartEntity<EnderDragon> {
    public final EnderDragon f_31010_; // parentMob
    public final String f_31011_; // name
    private final EntityDimensions size;
    public EnderDragonPart(EnderDragon parent, String name, float w, float h) { super(parent); this.f_31010_ = parent; this.f_31011_ = name; this.size = EntityDimensions.m_20395_(w, h); m_6210_(); }
    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
    @Override public boolean m_6087_() { return true; }
    @Override public boolean m_6469_(DamageSource source, float amount) { return !m_6673_(source) && f_31010_.m_31120_(this, source, amount); }
    @Override public EntityDimensions m_6972_(Pose pose) { return size; }
}
