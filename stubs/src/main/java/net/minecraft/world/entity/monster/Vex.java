// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.monster.Vex, as the mod uses it. Not the real class.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Vex extends net.minecraft.world.entity.monster.Monster {
    private boolean charging, hasLimitedLife;
    private int limitedLifeTicks;
    public Vex(EntityType<? extends Vex> type, Level level) { super(type, level); }
    public void m_33987_(int ticks) { hasLimitedLife = true; limitedLifeTicks = ticks; }
    public void m_34042_(boolean v) { charging = v; }
    private net.minecraft.core.BlockPos boundOrigin;
    public void m_34033_(net.minecraft.core.BlockPos pos) { boundOrigin = pos; }
    public net.minecraft.core.BlockPos m_34027_() { return boundOrigin; }
    public boolean m_34028_() { return charging; }
    /**
     * The game's vex passes through blocks and has no gravity; this tick keeps collisions and
     * gravity.
     */
    @Override public void m_8119_() {
        super.m_8119_();
        if (hasLimitedLife && --limitedLifeTicks <= 0) { limitedLifeTicks = 20; m_6469_(m_269291_().m_269251_(), 1.0F); }
    }
}
