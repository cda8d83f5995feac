// Stand-in for Minecraft 1.20.1: net.minecraft.client.multiplayer.ClientLevel, as the mod uses it. Not the real class.
package net.minecraft.client.multiplayer;

public class ClientLevel extends net.minecraft.world.level.Level {
}
