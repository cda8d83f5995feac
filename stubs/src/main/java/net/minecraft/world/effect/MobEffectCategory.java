// Stand-in for Minecraft 1.20.1: net.minecraft.world.effect.MobEffectCategory, as the mod uses it. Not the real class.
package net.minecraft.world.effect;

public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
