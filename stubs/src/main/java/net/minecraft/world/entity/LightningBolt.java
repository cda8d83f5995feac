// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.LightningBolt, as the mod uses it. Not the real class.
// Lives a few ticks; unless visual only, hurts and ignites the entities it touches once.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;
    private ServerPlayer cause;
    private float damage = 5.0F;
    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }
    @Override protected void m_8097_() {}
    public void m_20874_(boolean v) { visualOnly = v; }
    public void m_20879_(ServerPlayer p) { cause = p; }
    public ServerPlayer m_20870_() { return cause; }
    public float getDamage() { return damage; }
    public void setDamage(float d) { damage = d; }
    @Override public void m_8119_() {
        super.m_8119_();
        if (life == 2 && !visualOnly && !m_9236_().f_46443_) {
            for (Entity e : m_9236_().m_6249_(this, m_20191_().m_82377_(3.0, 6.0, 3.0), Entity::m_6084_)) {
                e.m_20254_(8);
                e.m_6469_(m_269291_().m_268998_(net.minecraft.world.damagesource.DamageTypes.f_268448_), damage);
            }
        }
        if (--life < 0) m_146870_();
    }
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
}
