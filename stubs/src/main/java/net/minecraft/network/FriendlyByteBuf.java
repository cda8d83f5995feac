// Stand-in for Minecraft 1.20.1: net.minecraft.network.FriendlyByteBuf, as the mod uses it. Not the real class.
package net.minecraft.network;

public class FriendlyByteBuf {
}
