// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.components.AbstractWidget, as the mod uses it. Not the real class.
package net.minecraft.client.gui.components;

public abstract class AbstractWidget {
}
