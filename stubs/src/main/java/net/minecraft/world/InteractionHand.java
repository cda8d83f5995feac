// Stand-in for Minecraft 1.20.1: net.minecraft.world.InteractionHand, as the mod uses it. Not the real class.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
