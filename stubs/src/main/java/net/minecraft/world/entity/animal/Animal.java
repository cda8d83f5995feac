// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.Animal, as the mod uses it. Not the real class.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }
    public boolean m_6898_(ItemStack stack) { return false; }
    @Override public boolean m_6785_(double distance) { return false; }
}
