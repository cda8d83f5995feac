// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.material.PushReaction, as the mod uses it. Not the real class.
package net.minecraft.world.level.material;

public enum PushReaction { NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY }
