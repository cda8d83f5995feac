// Stand-in for Minecraft 1.20.1: net.minecraft.server.ServerScoreboard, as the mod uses it: the server's one scoreboard. Not the real class.
package net.minecraft.server;

public class ServerScoreboard extends net.minecraft.world.scores.Scoreboard {
    private final MinecraftServer server;
    public ServerScoreboard(MinecraftServer server) { this.server = server; }
}
