// Stand-in for Minecraft 1.20.1: net.minecraft.server.level.ServerPlayerGameMode, as the mod uses it: a player's game mode. Not the real class.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameType;
    public ServerPlayerGameMode(ServerPlayer player, GameType initial) { this.player = player; this.gameType = initial; }
    public GameType m_9290_() { return gameType; }
}
