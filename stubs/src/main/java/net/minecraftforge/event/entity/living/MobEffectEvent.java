// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.entity.living.MobEffectEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.entity.living;

public abstract class MobEffectEvent extends net.minecraftforge.event.entity.living.LivingEvent {
    public static class Applicable extends net.minecraftforge.event.entity.living.MobEffectEvent {
    }
    public static class Expired extends net.minecraftforge.event.entity.living.MobEffectEvent {
    }
    public static class Remove extends net.minecraftforge.event.entity.living.MobEffectEvent {
    }
}
