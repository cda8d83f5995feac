// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.entity.living.LivingFallEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.entity.living;

public class LivingFallEvent extends net.minecraftforge.event.entity.living.LivingEvent {
}
