// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    protected final float f_25985_; // probability
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) { this(mob, speed, 0.001F); }
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed, float probability) { super(mob, speed); this.f_25985_ = probability; }
    @Override protected Vec3 m_7037_() { return f_25725_.m_20069_() ? null : super.m_7037_(); }
}
