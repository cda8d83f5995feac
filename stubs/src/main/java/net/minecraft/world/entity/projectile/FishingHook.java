// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.FishingHook, as the mod uses it. Not the real class.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    public FishingHook(EntityType<? extends FishingHook> type, Level level) { super(type, level); }
}
