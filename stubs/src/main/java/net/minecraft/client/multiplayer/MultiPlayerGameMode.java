// Stand-in for Minecraft 1.20.1: net.minecraft.client.multiplayer.MultiPlayerGameMode, as the mod uses it. Not the real class.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
}
