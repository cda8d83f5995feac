// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.AABB;

public class HurtByTargetGoal extends TargetGoal {
    private final Class<?>[] toIgnoreDamage;
    private Class<?>[] toIgnoreAlert;
    private boolean alertSameType;
    private int timestamp;
    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) { super(mob, true); this.toIgnoreDamage = toIgnoreDamage; m_7021_(EnumSet.of(Flag.TARGET)); }
    @Override public boolean m_8036_() {
        LivingEntity attacker = f_26135_.m_21188_();
        if (f_26135_.m_21213_() == timestamp || attacker == null) return false;
        for (Class<?> c : toIgnoreDamage) if (c.isAssignableFrom(attacker.getClass())) return false;
        // Here mustSee requires sight of the attacker, which the game's hurt-by check does not;
        // the game also refuses players under the universal anger rule.
        return m_26150_(attacker, null);
    }
    public HurtByTargetGoal m_26044_(Class<?>... toIgnoreAlert) { alertSameType = true; this.toIgnoreAlert = toIgnoreAlert; return this; }
    @Override public void m_8056_() {
        f_26135_.m_6710_(f_26135_.m_21188_());
        f_26137_ = f_26135_.m_5448_();
        timestamp = f_26135_.m_21213_();
        f_26138_ = 300;
        if (alertSameType) {
            double d = m_7623_();
            AABB box = AABB.m_165882_(f_26135_.m_20182_(), 1.0, 1.0, 1.0).m_82377_(d, 10.0, d);
            for (Mob other : f_26135_.m_9236_().m_6443_(f_26135_.getClass(), box, e -> true)) {
                // The game also skips others with a different owner when this mob is tame.
                if (other == f_26135_ || other.m_5448_() != null || other.m_7307_(f_26135_.m_21188_())) continue;
                boolean ignore = false;
                if (toIgnoreAlert != null) for (Class<?> c : toIgnoreAlert) if (other.getClass() == c) ignore = true;
                if (!ignore) other.m_6710_(f_26135_.m_21188_());
            }
        }
        super.m_8056_();
    }
}
