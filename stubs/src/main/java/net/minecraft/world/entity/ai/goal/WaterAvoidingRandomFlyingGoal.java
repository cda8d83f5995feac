// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class WaterAvoidingRandomFlyingGoal extends WaterAvoidingRandomStrollGoal {
    public WaterAvoidingRandomFlyingGoal(PathfinderMob mob, double speed) { super(mob, speed); }
    @Override protected Vec3 m_7037_() {
        Vec3 v = super.m_7037_();
        return v == null ? null : new Vec3(v.f_82479_, f_25725_.m_20186_() + f_25725_.m_217043_().m_188503_(7) - 3, v.f_82481_);
    }
}
