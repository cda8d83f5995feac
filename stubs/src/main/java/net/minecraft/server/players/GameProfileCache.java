// Stand-in for Minecraft 1.20.1: net.minecraft.server.players.GameProfileCache, as the mod uses it. Not the real class.
package net.minecraft.server.players;

public class GameProfileCache {
}
