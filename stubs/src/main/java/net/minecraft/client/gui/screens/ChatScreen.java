// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.ChatScreen, as the mod uses it. Not the real class.
package net.minecraft.client.gui.screens;

public class ChatScreen extends net.minecraft.client.gui.screens.Screen {
    private final String initial;
    public ChatScreen(String initial) { super(net.minecraft.network.chat.Component.m_237115_("chat_screen.title")); this.initial = initial; }
    public String initial() { return initial; }
}
