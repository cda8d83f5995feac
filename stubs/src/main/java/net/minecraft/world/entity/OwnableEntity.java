// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.OwnableEntity, as the mod uses it. Not the real class.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID m_21805_();
    net.minecraft.world.level.Level m_9236_();
    default LivingEntity m_269323_() {
        UUID id = m_21805_();
        return id == null ? null : m_9236_().m_46003_(id);
    }
}
