// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.goal.LookAtPlayerGoal, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected final Mob f_25512_; // mob
    protected Entity f_25513_; // lookAt
    protected final float f_25514_, f_25516_; // lookDistance, probability
    protected final Class<? extends LivingEntity> f_25517_; // lookAtType
    private int lookTime;
    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float distance) { this(mob, type, distance, 0.02F); }
    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float distance, float probability) {
        this.f_25512_ = mob; this.f_25517_ = type; this.f_25514_ = distance; this.f_25516_ = probability; m_7021_(EnumSet.of(Flag.LOOK));
    }
    @Override public boolean m_8036_() {
        if (f_25512_.m_217043_().m_188501_() >= f_25516_) return false;
        if (f_25512_.m_5448_() != null) f_25513_ = f_25512_.m_5448_();
        else {
            Entity best = null; double bd = f_25514_ * f_25514_;
            // Takes the nearest live entity of the type in the box; Minecraft filters through
            // targeting conditions, which skip spectators and, for players, ones riding together
            // with the mob.
            for (LivingEntity e : f_25512_.m_9236_().m_6443_(f_25517_, f_25512_.m_20191_().m_82377_(f_25514_, 3.0, f_25514_), e -> e != f_25512_ && e.m_6084_())) {
                double d = f_25512_.m_20280_(e); if (d < bd) { bd = d; best = e; }
            }
            f_25513_ = best;
        }
        return f_25513_ != null;
    }
    @Override public boolean m_8045_() { return f_25513_.m_6084_() && f_25512_.m_20280_(f_25513_) <= f_25514_ * f_25514_ && lookTime > 0; }
    @Override public void m_8056_() { lookTime = m_183277_(40 + f_25512_.m_217043_().m_188503_(40)); }
    @Override public void m_8041_() { f_25513_ = null; }
    @Override public void m_8037_() { if (f_25513_.m_6084_()) { f_25512_.m_21563_().m_24946_(f_25513_.m_20185_(), f_25513_.m_20188_(), f_25513_.m_20189_()); lookTime--; } }
}
