// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.entity.player.PlayerEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.entity.player;

public class PlayerEvent extends net.minecraftforge.event.entity.living.LivingEvent {
    public static class Clone extends net.minecraftforge.event.entity.player.PlayerEvent {
    }
    public static class ItemPickupEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
    }
    public static class PlayerChangedDimensionEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
    }
    public static class PlayerLoggedInEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
    }
    public static class PlayerLoggedOutEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
    }
    public static class PlayerRespawnEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
    }
    public static class StartTracking extends net.minecraftforge.event.entity.player.PlayerEvent {
    }
}
