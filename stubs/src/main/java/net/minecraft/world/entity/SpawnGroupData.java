// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.SpawnGroupData, as the mod uses it. Not the real class.
package net.minecraft.world.entity;

public interface SpawnGroupData {}
