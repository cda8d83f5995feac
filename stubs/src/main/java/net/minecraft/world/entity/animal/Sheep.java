// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.Sheep, as the mod uses it. Not the real class.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    private DyeColor color = DyeColor.WHITE;
    public Sheep(EntityType<? extends Sheep> type, Level level) { super(type, level); }
    public DyeColor m_29874_() { return color; }
    public void m_29855_(DyeColor c) { color = c; }
}
