// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.goal.MeleeAttackGoal, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob f_25540_; // mob
    private final double speedModifier;
    private final boolean followingTargetEvenIfNotSeen;
    private int ticksUntilNextPathRecalculation, ticksUntilNextAttack;
    public MeleeAttackGoal(PathfinderMob mob, double speed, boolean followEvenIfNotSeen) {
        this.f_25540_ = mob; this.speedModifier = speed; this.followingTargetEvenIfNotSeen = followEvenIfNotSeen;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }
    /**
     * Only a live target is needed here; Minecraft also needs a path to it or the target within
     * reach, checked at most once every 20 ticks.
     */
    @Override public boolean m_8036_() { LivingEntity t = f_25540_.m_5448_(); return t != null && t.m_6084_(); }
    @Override public boolean m_8045_() {
        LivingEntity t = f_25540_.m_5448_();
        if (t == null || !t.m_6084_()) return false;
        if (!followingTargetEvenIfNotSeen) return !f_25540_.m_21573_().m_26571_();
        return f_25540_.m_21444_(t.m_20183_()) && !(t instanceof net.minecraft.world.entity.player.Player p && (p.m_5833_() || p.m_7500_()));
    }
    @Override public void m_8056_() { f_25540_.m_21573_().m_5624_(f_25540_.m_5448_(), speedModifier); f_25540_.m_21561_(true); ticksUntilNextPathRecalculation = 0; ticksUntilNextAttack = 0; }
    /**
     * Minecraft also clears the target here when it is a spectator or creative player.
     */
    @Override public void m_8041_() { f_25540_.m_21561_(false); f_25540_.m_21573_().m_26573_(); }
    @Override public boolean m_183429_() { return true; }
    @Override public void m_8037_() {
        LivingEntity t = f_25540_.m_5448_();
        if (t == null) return;
        f_25540_.m_21563_().m_24960_(t, 30.0F, 30.0F);
        double d = f_25540_.m_20275_(t.m_20185_(), t.m_20186_(), t.m_20189_());
        ticksUntilNextPathRecalculation = Math.max(ticksUntilNextPathRecalculation - 1, 0);
        // Repaths whenever the timer runs out; Minecraft also needs sight of the target (unless
        // following regardless) and that it moved or a small random chance.
        if (ticksUntilNextPathRecalculation <= 0) {
            ticksUntilNextPathRecalculation = 4 + f_25540_.m_217043_().m_188503_(7);
            if (d > 1024.0) ticksUntilNextPathRecalculation += 10; else if (d > 256.0) ticksUntilNextPathRecalculation += 5;
            if (!f_25540_.m_21573_().m_5624_(t, speedModifier)) ticksUntilNextPathRecalculation += 15;
        }
        ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
        m_6739_(t, d);
    }
    protected void m_6739_(LivingEntity target, double distSqr) {
        if (distSqr <= m_6639_(target) && ticksUntilNextAttack <= 0) {
            m_25563_();
            f_25540_.m_6674_(InteractionHand.MAIN_HAND);
            f_25540_.m_7327_(target);
        }
    }
    protected void m_25563_() { ticksUntilNextAttack = m_183277_(m_25566_()); }
    protected boolean m_25564_() { return ticksUntilNextAttack <= 0; }
    protected int m_25565_() { return ticksUntilNextAttack; }
    protected int m_25566_() { return m_183277_(20); }
    protected double m_6639_(LivingEntity target) { return f_25540_.m_20205_() * 2.0F * f_25540_.m_20205_() * 2.0F + target.m_20205_(); }
}
