// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.npc.AbstractVillager, as the mod uses it. Not the real class.
package net.minecraft.world.entity.npc;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob implements InventoryCarrier {
    private final SimpleContainer inventory = new SimpleContainer(8);
    public AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }
    @Override public SimpleContainer m_35311_() { return inventory; }
}
