// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.entity.EntityTypeTest, as the mod uses it. Not the real class.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
}
