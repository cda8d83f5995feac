// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.AbstractHurtingProjectile, as the mod uses it. Not the real class.
// Flies by its motion, accelerated each tick by its power (xPower, yPower, zPower).
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHurtingProjectile extends Projectile {
    public double f_36813_, f_36814_, f_36815_; // xPower, yPower, zPower
    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) { super(type, level); }
    public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, double x, double y, double z, double dx, double dy, double dz, Level level) {
        this(type, level);
        m_7678_(x, y, z, m_146908_(), m_146909_());
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d != 0.0) { f_36813_ = dx / d * 0.1; f_36814_ = dy / d * 0.1; f_36815_ = dz / d * 0.1; }
    }
    public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity shooter, double dx, double dy, double dz, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20186_(), shooter.m_20189_(), dx, dy, dz, level);
        m_5602_(shooter); m_146922_(shooter.m_146908_()); m_146926_(shooter.m_146909_());
    }
    /**
     * The game discards the projectile once its owner is removed or its chunk is not loaded; this
     * stub keeps it flying.
     */
    @Override public void m_8119_() {
        if (!m_9236_().f_46443_) impact();
        if (m_213877_()) return;
        Vec3 v = m_20184_();
        super.m_8119_();
        m_37283_();
        float inertia = m_20069_() ? 0.8F : m_6884_();
        m_20334_(v.f_82479_ * inertia + f_36813_, v.f_82480_ * inertia + f_36814_, v.f_82481_ * inertia + f_36815_);
        if (m_5931_()) m_20254_(1);
    }
    protected boolean m_5931_() { return true; }
    protected float m_6884_() { return 0.95F; }
    @Override public boolean m_6087_() { return true; }
    /**
     * The game saves the power as one "power" list of three doubles, not as these three keys.
     */
    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128347_("power.x", f_36813_); tag.m_128347_("power.y", f_36814_); tag.m_128347_("power.z", f_36815_); }
    @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); f_36813_ = tag.m_128459_("power.x"); f_36814_ = tag.m_128459_("power.y"); f_36815_ = tag.m_128459_("power.z"); }
}
