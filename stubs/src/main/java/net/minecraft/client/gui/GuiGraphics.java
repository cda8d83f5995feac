// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.GuiGraphics, as the mod uses it. Not the real class.
package net.minecraft.client.gui;

public class GuiGraphics {
}
