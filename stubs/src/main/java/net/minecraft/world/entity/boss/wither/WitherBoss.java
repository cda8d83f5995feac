// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.boss.wither.WitherBoss, as the mod uses it. Not the real class.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster implements RangedAttackMob {
    private int invulnerableTicks;
    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) { super(type, level); m_21153_(m_21233_()); }
    public int m_31502_() { return invulnerableTicks; }
    public void m_31510_(int ticks) { invulnerableTicks = ticks; }
    @Override public void m_6504_(LivingEntity target, float power) {
        double dx = target.m_20185_() - m_20185_(), dy = target.m_20188_() - m_20188_(), dz = target.m_20189_() - m_20189_();
        // Fires from the body's eye point; the game uses the main head's position, plays a sound
        // and rarely fires a dangerous skull.
        WitherSkull skull = new WitherSkull(m_9236_(), this, dx, dy, dz);
        skull.m_5602_(this); skull.m_20343_(m_20185_(), m_20188_(), m_20189_());
        m_9236_().m_7967_(skull);
    }
    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("Invul", invulnerableTicks); }
    @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); invulnerableTicks = tag.m_128451_("Invul"); }
}
