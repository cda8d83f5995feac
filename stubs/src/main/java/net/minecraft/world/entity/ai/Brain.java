// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.Brain, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai;

public class Brain<E extends net.minecraft.world.entity.LivingEntity> {
}
