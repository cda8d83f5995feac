/*
 * Lets a tamed summon strike its target on a cooldown of interval game ticks while its m_6688_
 * entity is a player. m_8036_ requires that player, a live target and m_6779_; the tick method
 * rechecks the target, because it can change or die between ticks.
 */
package com.galdetra;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

final class MountedSummonAttackGoal extends Goal {
    private final TamableAnimal summon;
    private final int interval;
    private long nextAttack;

    MountedSummonAttackGoal(TamableAnimal summon, int interval) { this.summon = summon; this.interval = interval; }

    @Override public boolean m_8036_() {
        LivingEntity target = summon.m_5448_();
        return summon.m_6688_() instanceof Player && target != null && target.m_6084_() && summon.m_6779_(target);
    }

    @Override public boolean m_183429_() { return true; }

    @Override public void m_8037_() {
        LivingEntity target = summon.m_5448_();
        if (target == null || !summon.m_6779_(target) || !target.m_6084_()) return;
        // Reach is half of each m_20205_ plus 1.5, compared squared: two width-1 entities give
        // 2.5, so squared distance up to 6.25.
        double reach = summon.m_20205_() * .5D + target.m_20205_() * .5D + 1.5D;
        long now = summon.m_9236_().m_46467_();
        if (now < nextAttack || summon.m_20280_(target) > reach * reach || !summon.m_142582_(target)) return;
        nextAttack = now + interval;
        summon.m_6674_(InteractionHand.MAIN_HAND);
        summon.m_7327_(target);
    }
}
