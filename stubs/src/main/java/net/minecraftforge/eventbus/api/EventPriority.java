// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.eventbus.api.EventPriority, as the mod uses it. Not the real class.
package net.minecraftforge.eventbus.api;

/** Listeners run in declaration order: HIGHEST first. */
public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
