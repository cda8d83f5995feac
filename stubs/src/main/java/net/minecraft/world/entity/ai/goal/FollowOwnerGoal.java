// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.goal.FollowOwnerGoal, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

public class FollowOwnerGoal extends Goal {
    private final TamableAnimal tamable;
    private LivingEntity owner;
    private final double speedModifier;
    private int timeToRecalcPath;
    private final float stopDistance, startDistance;
    private final boolean canFly;
    public FollowOwnerGoal(TamableAnimal tamable, double speed, float startDistance, float stopDistance, boolean canFly) {
        this.tamable = tamable; this.speedModifier = speed; this.startDistance = startDistance; this.stopDistance = stopDistance; this.canFly = canFly;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }
    @Override public boolean m_8036_() {
        LivingEntity o = tamable.m_269323_();
        if (o == null || o.m_5833_() || tamable.m_21827_() || tamable.m_20280_(o) < startDistance * startDistance) return false;
        owner = o; return true;
    }
    @Override public boolean m_8045_() { return !tamable.m_21573_().m_26571_() && !tamable.m_21827_() && tamable.m_20280_(owner) > stopDistance * stopDistance; }
    @Override public void m_8056_() { timeToRecalcPath = 0; }
    @Override public void m_8041_() { owner = null; tamable.m_21573_().m_26573_(); }
    @Override public void m_8037_() {
        tamable.m_21563_().m_24960_(owner, 10.0F, tamable.m_8132_());
        if (--timeToRecalcPath > 0) return;
        timeToRecalcPath = m_183277_(10);
        if (tamable.m_21523_() || tamable.m_20159_()) return;
        // Lands exactly on the owner, unlike Minecraft, which tries random nearby spots that are
        // safe to stand on (using canFly there) and stays put if none fits.
        if (tamable.m_20280_(owner) >= 144.0) tamable.m_7678_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), tamable.m_146908_(), tamable.m_146909_());
        else tamable.m_21573_().m_5624_(owner, speedModifier);
    }
}
