// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.NeutralMob, as the mod uses it. Not the real class.
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    int m_6784_();
    void m_7870_(int ticks);
    UUID m_6120_();
    void m_6925_(UUID target);
    void m_6825_();
    void m_6710_(LivingEntity target);
    LivingEntity m_5448_();
    default boolean m_21660_() { return m_6784_() > 0; }
    default void m_21662_() { m_6703_(null); m_6925_(null); m_6710_(null); m_7870_(0); }
    void m_6703_(LivingEntity mob);
}
