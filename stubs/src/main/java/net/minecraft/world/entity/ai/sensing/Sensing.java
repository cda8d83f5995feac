// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.sensing.Sensing, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob mob;
    public Sensing(Mob mob) { this.mob = mob; }
    public boolean m_148306_(Entity target) { return mob.m_142582_(target); }
    public void m_26789_() {}
}
