// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.SmallFireball, as the mod uses it. Not the real class.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class SmallFireball extends Fireball {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) { super(type, level); }
    @Override protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        if (m_9236_().f_46443_) return;
        var target = hit.m_82443_();
        int fire = target.m_20094_();
        target.m_20254_(5);
        if (!target.m_6469_(m_269291_().m_269453_(this, m_19749_()), 5.0F)) target.m_7311_(fire);
    }
    /**
     * A block hit here only discards the fireball; the game also lights fire beside the struck
     * face where griefing rules allow.
     */
    @Override protected void m_6532_(HitResult hit) { super.m_6532_(hit); if (!m_9236_().f_46443_) m_146870_(); }
    @Override public boolean m_6087_() { return false; }
}
