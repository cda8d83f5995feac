// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.monster.Creeper, as the mod uses it. Not the real class.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends net.minecraft.world.entity.monster.Monster {
    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }
}
