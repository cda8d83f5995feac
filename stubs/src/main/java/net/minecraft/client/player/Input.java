// Stand-in for Minecraft 1.20.1: net.minecraft.client.player.Input, as the mod uses it. Not the real class.
package net.minecraft.client.player;

public class Input {
}
