// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.entity.PartEntity, as the mod uses it. Not the real class.
package net.minecraftforge.entity;

public abstract class PartEntity<T extends net.minecraft.world.entity.Entity> extends net.minecraft.world.entity.Entity {
}
