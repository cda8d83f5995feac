// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.monster.warden.Warden, as the mod uses it. Not the real class.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Warden extends net.minecraft.world.entity.monster.Monster {
    public Warden(EntityType<? extends Warden> type, Level level) { super(type, level); }
}
