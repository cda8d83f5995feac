// Stand-in for Minecraft 1.20.1: net.minecraft.network.chat.Component, as the mod uses it. Not the real class.
package net.minecraft.network.chat;

public interface Component extends com.mojang.brigadier.Message, net.minecraft.network.chat.FormattedText {
    public static class Serializer {
    }
}
