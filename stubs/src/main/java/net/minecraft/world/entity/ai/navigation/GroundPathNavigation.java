// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.navigation.GroundPathNavigation, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) { super(mob, level); }
    public void m_26477_(boolean v) { canOpenDoors = v; }
    public void m_26440_(boolean v) { canFloat = v; }
}
