// Stand-in for Minecraft 1.20.1: net.minecraft.network.chat.Style, as the mod uses it. Not the real class.
package net.minecraft.network.chat;

public class Style {
}
