// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.goal.RandomStrollGoal, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class RandomStrollGoal extends Goal {
    protected final PathfinderMob f_25725_; // mob
    protected double f_25726_, f_25727_, f_25728_; // wantedX, Y, Z
    protected final double f_25729_; // speedModifier
    protected int f_25730_; // interval
    private final boolean checkNoActionTime;
    public RandomStrollGoal(PathfinderMob mob, double speed) { this(mob, speed, 120); }
    public RandomStrollGoal(PathfinderMob mob, double speed, int interval) { this(mob, speed, interval, true); }
    public RandomStrollGoal(PathfinderMob mob, double speed, int interval, boolean checkNoActionTime) {
        this.f_25725_ = mob; this.f_25729_ = speed; this.f_25730_ = interval; this.checkNoActionTime = checkNoActionTime;
        m_7021_(EnumSet.of(Flag.MOVE));
    }
    @Override public boolean m_8036_() {
        if (f_25725_.m_20160_()) return false;
        // checkNoActionTime is ignored; with it set, Minecraft skips strolling once the mob has
        // been idle for 100 ticks.
        if (f_25725_.m_217043_().m_188503_(m_186073_(f_25730_)) != 0) return false;
        Vec3 pos = m_7037_();
        if (pos == null) return false;
        f_25726_ = pos.f_82479_; f_25727_ = pos.f_82480_; f_25728_ = pos.f_82481_;
        return true;
    }
    protected Vec3 m_7037_() {
        var r = f_25725_.m_217043_();
        // Takes any offset of up to 10 blocks per horizontal axis at the mob's own height,
        // unchecked; Minecraft picks a reachable spot.
        return new Vec3(f_25725_.m_20185_() + r.m_188503_(21) - 10, f_25725_.m_20186_(), f_25725_.m_20189_() + r.m_188503_(21) - 10);
    }
    @Override public boolean m_8045_() { return !f_25725_.m_21573_().m_26571_() && !f_25725_.m_20160_(); }
    @Override public void m_8056_() { f_25725_.m_21573_().m_26519_(f_25726_, f_25727_, f_25728_, f_25729_); }
    @Override public void m_8041_() { f_25725_.m_21573_().m_26573_(); }
    public void m_25746_(int interval) { f_25730_ = interval; }
}
