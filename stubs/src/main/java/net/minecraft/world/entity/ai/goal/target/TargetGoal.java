// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.goal.target.TargetGoal, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public abstract class TargetGoal extends Goal {
    protected final Mob f_26135_; // mob
    protected final boolean f_26136_; // mustSee
    protected LivingEntity f_26137_; // targetMob
    private final boolean mustReach;
    protected int f_26138_ = 60; // unseenMemoryTicks
    private int unseenTicks;
    public TargetGoal(Mob mob, boolean mustSee) { this(mob, mustSee, false); }
    public TargetGoal(Mob mob, boolean mustSee, boolean mustReach) { this.f_26135_ = mob; this.f_26136_ = mustSee; this.mustReach = mustReach; }
    @Override public boolean m_8045_() {
        LivingEntity t = f_26135_.m_5448_();
        if (t == null) t = f_26137_;
        if (t == null || !f_26135_.m_6779_(t) || f_26135_.m_7307_(t)) return false;
        double d = m_7623_();
        if (f_26135_.m_20280_(t) > d * d) return false;
        if (f_26136_) { if (f_26135_.m_21574_().m_148306_(t)) unseenTicks = 0; else if (++unseenTicks > m_186073_(f_26138_)) return false; }
        f_26135_.m_6710_(t);
        return true;
    }
    protected double m_7623_() { return f_26135_.m_21133_(Attributes.f_22277_); }
    @Override public void m_8056_() { unseenTicks = 0; }
    @Override public void m_8041_() { f_26135_.m_6710_(null); f_26137_ = null; }
    /**
     * mustReach is never read here; for mustReach goals the game also rejects a target when no
     * path reaching it can be made.
     */
    protected boolean m_26150_(LivingEntity target, java.util.function.Predicate<LivingEntity> condition) {
        if (target == null || target == f_26135_ || !target.m_6084_() || f_26135_.m_7307_(target)) return false;
        if (target instanceof Player p && (p.m_5833_() || p.m_7500_())) return false;
        if (condition != null && !condition.test(target)) return false;
        if (!f_26135_.m_6549_(target.m_6095_()) || !f_26135_.m_21444_(target.m_20183_())) return false;
        return !f_26136_ || f_26135_.m_21574_().m_148306_(target);
    }
    public TargetGoal m_26146_(int ticks) { f_26138_ = ticks; return this; }
}
