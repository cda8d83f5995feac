// Stand-in for Better Combat 1.8 (Forge 1.20.1): net.bettercombat.client.collision.TargetFinder, as the mod's mixins name it. Not the real class.
package net.bettercombat.client.collision;

import java.util.List;
import net.bettercombat.api.WeaponAttributes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class TargetFinder {
    private TargetFinder() {}

    /** The living entities a swing reaches: within the reach of the player's eyes and half the attack's angle of his look (and the one under the cursor). */
    public static List<Entity> findAttackTargets(Player player, Entity cursorTarget, WeaponAttributes.Attack attack, double attackRange) {
        Vec3 eyes = player.m_146892_(), look = player.m_20154_();
        double cos = Math.cos(Math.toRadians(attack.angle() / 2.0));
        return player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(attackRange), e -> e != player && e.m_6084_()
                && (e == cursorTarget || e.m_20182_().m_82546_(eyes).m_82553_() <= attackRange && e.m_20182_().m_82546_(eyes).m_82541_().m_82526_(look) >= cos))
                .stream().map(Entity.class::cast).toList();
    }
}
