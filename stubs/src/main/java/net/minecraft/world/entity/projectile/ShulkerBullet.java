// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.ShulkerBullet, as the mod uses it. Not the real class.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ShulkerBullet extends Projectile {
    private net.minecraft.world.entity.Entity f_37312_; // finalTarget
    private java.util.UUID f_37313_; // targetId
    private net.minecraft.core.Direction f_37314_; // currentMoveDirection

    public ShulkerBullet(EntityType<? extends ShulkerBullet> type, Level level) { super(type, level); }
    /** Flies a step along its current direction towards its target, turning when the target is level with it on that axis. */
    @Override public void m_8119_() {
        if (f_37312_ != null && f_37312_.m_6084_() && f_37314_ != null) {
            m_20334_(f_37314_.m_122429_() * 0.15, f_37314_.m_122430_() * 0.15, f_37314_.m_122431_() * 0.15);
            double gap = f_37314_.m_122434_().m_6150_(f_37312_.m_20185_(), f_37312_.m_20186_() + f_37312_.m_20206_() / 2, f_37312_.m_20189_()) - f_37314_.m_122434_().m_6150_(m_20185_(), m_20186_(), m_20189_());
            if (Math.abs(gap) < 0.5 || gap * (f_37314_.m_122421_() == net.minecraft.core.Direction.AxisDirection.POSITIVE ? 1 : -1) < 0) m_37348_(f_37314_.m_122434_());
        }
        super.m_8119_();
    }
    /** selectNextMoveDirection: the next axis-aligned step towards the target, off the given axis. */
    private void m_37348_(net.minecraft.core.Direction.Axis axis) {
        if (f_37312_ == null) { f_37314_ = null; return; }
        double dx = f_37312_.m_20185_() - m_20185_(), dy = f_37312_.m_20186_() - m_20186_(), dz = f_37312_.m_20189_() - m_20189_();
        double ax = axis == net.minecraft.core.Direction.Axis.X ? 0 : Math.abs(dx), ay = axis == net.minecraft.core.Direction.Axis.Y ? 0 : Math.abs(dy), az = axis == net.minecraft.core.Direction.Axis.Z ? 0 : Math.abs(dz);
        f_37314_ = ax >= ay && ax >= az ? (dx > 0 ? net.minecraft.core.Direction.EAST : net.minecraft.core.Direction.WEST)
                : ay >= az ? (dy > 0 ? net.minecraft.core.Direction.UP : net.minecraft.core.Direction.DOWN) : (dz > 0 ? net.minecraft.core.Direction.SOUTH : net.minecraft.core.Direction.NORTH);
    }
}
