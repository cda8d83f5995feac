// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.Wolf, as the mod uses it. Not the real class.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal implements NeutralMob {
    public Wolf(EntityType<? extends Wolf> type, Level level) { super(type, level); }
    private int angerTime;
    private java.util.UUID angerTarget;
    @Override public int m_6784_() { return angerTime; }
    @Override public void m_7870_(int t) { angerTime = t; }
    @Override public java.util.UUID m_6120_() { return angerTarget; }
    @Override public void m_6925_(java.util.UUID id) { angerTarget = id; }
    @Override public void m_6825_() { m_7870_(400 + m_217043_().m_188503_(400)); }
    /**
     * Omits the game's refusals of creepers, ghasts, tamed horses and players the owner may not
     * harm.
     */
    @Override public boolean m_7757_(LivingEntity target, LivingEntity owner) {
        if (target instanceof Wolf w) return !w.m_21824_() || w.m_269323_() != owner;
        return !(target instanceof TamableAnimal t && t.m_21824_());
    }
}
