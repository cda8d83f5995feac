// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.components.EditBox, as the mod uses it. Not the real class.
package net.minecraft.client.gui.components;

public class EditBox extends net.minecraft.client.gui.components.AbstractWidget {
}
