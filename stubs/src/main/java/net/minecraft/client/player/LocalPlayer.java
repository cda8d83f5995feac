// Stand-in for Minecraft 1.20.1: net.minecraft.client.player.LocalPlayer, as the mod uses it. Not the real class.
package net.minecraft.client.player;

public class LocalPlayer extends net.minecraft.client.player.AbstractClientPlayer {
}
