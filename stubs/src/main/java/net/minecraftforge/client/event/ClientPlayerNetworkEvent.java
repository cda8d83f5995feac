// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.event.ClientPlayerNetworkEvent, as the mod uses it. Not the real class.
package net.minecraftforge.client.event;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;

public abstract class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {
    private final MultiPlayerGameMode multiPlayerGameMode;
    private final LocalPlayer player;

    protected ClientPlayerNetworkEvent(MultiPlayerGameMode gameMode, LocalPlayer player) { this.multiPlayerGameMode = gameMode; this.player = player; }
    public MultiPlayerGameMode getMultiPlayerGameMode() { return multiPlayerGameMode; }
    public LocalPlayer getPlayer() { return player; }

    public static class LoggingOut extends net.minecraftforge.client.event.ClientPlayerNetworkEvent {
        public LoggingOut(MultiPlayerGameMode gameMode, LocalPlayer player) { super(gameMode, player); }
    }
}
