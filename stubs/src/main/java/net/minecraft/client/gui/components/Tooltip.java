// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.components.Tooltip, as the mod uses it. Not the real class.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;
    private Tooltip(Component message) { this.message = message; }
    public static Tooltip m_257550_(Component message) { return new Tooltip(message); }
    public Component getMessage() { return message; }
}
