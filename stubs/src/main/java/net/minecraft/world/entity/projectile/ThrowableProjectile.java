// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.ThrowableProjectile, as the mod uses it. Not the real class.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) { super(type, level); }
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) { this(type, level); m_6034_(x, y, z); }
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) { this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_(), level); m_5602_(shooter); }
    @Override public void m_8119_() {
        // The game also sends a throwable whose path clips a nether portal or end gateway through
        // it; this trace does not.
        if (!m_9236_().f_46443_) impact();
        if (m_213877_()) return;
        super.m_8119_();
        m_37283_();
        Vec3 v = m_20184_();
        float drag = m_20069_() ? 0.8F : 0.99F;
        m_20334_(v.f_82479_ * drag, v.f_82480_ * drag - (m_20068_() ? 0.0 : m_7139_()), v.f_82481_ * drag);
    }
    protected float m_7139_() { return 0.03F; }
}
