// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.entity.living.LivingEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.entity.living;

public class LivingEvent extends net.minecraftforge.event.entity.EntityEvent {
    public static class LivingJumpEvent extends net.minecraftforge.event.entity.living.LivingEvent {
    }
    public static class LivingTickEvent extends net.minecraftforge.event.entity.living.LivingEvent {
    }
}
