// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.decoration.ArmorStand, as the mod uses it. Not the real class.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean showArms, noBasePlate, small, marker;
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }
    public void m_31675_(boolean v) { showArms = v; }
    public boolean m_31671_() { return showArms; }
    public void m_31678_(boolean v) { noBasePlate = v; }
    public void m_31603_(boolean v) { small = v; }
    /**
     * A marker gets no zero-size hit box here, unlike the game.
     */
    public void m_31681_(boolean v) { marker = v; }
}
