// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.navigation.PathNavigation, as the mod uses it. Not the real class.
// Straight-line navigation: keeps a target (position or entity) and a speed, and feeds the move control each tick until near it;
// meanwhile its path is the straight one from the mob to the target (m_7864_), its next node passed once the mob stands in it or near its middle.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob f_26494_; // mob
    protected final Level f_26495_; // level
    protected Path f_26496_; // path
    protected double f_26497_; // speedModifier
    private Entity targetEntity;
    private BlockPos targetPos;
    private double tx, ty, tz;
    private boolean active;
    private float maxVisitedNodesMultiplier = 1.0F;
    protected boolean canOpenDoors, canFloat;
    public PathNavigation(Mob mob, Level level) { this.f_26494_ = mob; this.f_26495_ = level; }
    /**
     * Always returns true here, since no path search can fail; the game returns false when no path
     * to the point is found.
     */
    public boolean m_26519_(double x, double y, double z, double speed) {
        targetEntity = null; targetPos = BlockPos.m_274561_(x, y, z); tx = x; ty = y; tz = z; f_26497_ = speed; active = true;
        f_26496_ = m_7864_(targetPos, 0); return true;
    }
    public boolean m_5624_(Entity e, double speed) {
        if (e == null) return false;
        targetEntity = e; targetPos = e.m_20183_(); f_26497_ = speed; active = true; f_26496_ = m_7864_(targetPos, 0); return true;
    }
    /**
     * Ignores accuracy and never returns null, where the game's search can give null for an
     * unreachable spot.
     */
    public Path m_7864_(BlockPos pos, int accuracy) { return new Path(java.util.List.of(f_26494_.m_20183_(), pos), pos, true); }
    public Path m_26548_(Set<BlockPos> targets, int accuracy) {
        BlockPos best = null; double bd = Double.MAX_VALUE;
        for (BlockPos p : targets) { double d = f_26494_.m_20275_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5); if (d < bd) { bd = d; best = p; } }
        return best == null ? null : m_7864_(best, accuracy);
    }
    public Path m_6570_(Entity e, int accuracy) { return m_7864_(e.m_20183_(), accuracy); }
    public boolean m_26536_(Path path, double speed) {
        if (path == null) { f_26496_ = null; return false; }
        BlockPos t = path.m_77406_();
        m_26519_(t.m_123341_() + 0.5, t.m_123342_(), t.m_123343_() + 0.5, speed);
        f_26496_ = path;
        return true;
    }
    public Path m_26570_() { return f_26496_; }
    public BlockPos m_26567_() { return targetPos; }
    public boolean m_26571_() { return !active; }
    public boolean m_26572_() { return active; }
    public void m_26573_() { active = false; targetEntity = null; f_26496_ = null; }
    public void stop() { m_26573_(); }
    public void m_26517_(double speed) { f_26497_ = speed; }
    /**
     * Stored but never read, since no search runs here.
     */
    public void m_26529_(float multiplier) { maxVisitedNodesMultiplier = multiplier; }
    public void m_26565_() {}
    public void m_26566_() {}
    public boolean m_26575_() { return f_26494_.m_20096_() || canFloat && f_26494_.m_20069_(); }
    public void m_7008_(boolean v) { canOpenDoors = v; }
    public void m_7638_() {
        if (!active) return;
        if (targetEntity != null) {
            if (targetEntity.m_213877_()) { m_26573_(); return; }
            tx = targetEntity.m_20185_(); ty = targetEntity.m_20186_(); tz = targetEntity.m_20189_();
            if (!targetEntity.m_20183_().equals(targetPos)) { targetPos = targetEntity.m_20183_(); f_26496_ = m_7864_(targetPos, 0); } // the target moved: a new straight path
        }
        double dx = tx - f_26494_.m_20185_(), dz = tz - f_26494_.m_20189_(), dy = ty - f_26494_.m_20186_();
        double reach = Math.max(0.5, f_26494_.m_20205_() * 0.5);
        if (dx * dx + dz * dz < reach * reach && (dy * dy < 4.0 || !f_26494_.m_20068_())) { m_26573_(); return; }
        while (f_26496_ != null && !f_26496_.m_77392_() && (f_26496_.m_77395_().equals(f_26494_.m_20183_()) || f_26496_.m_77380_(f_26494_).m_82546_(f_26494_.m_20182_()).m_165925_() < reach * reach)) f_26496_.m_77374_();
        f_26494_.m_21566_().m_6849_(tx, ty, tz, f_26497_);
    }
}
