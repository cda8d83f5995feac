// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.Screen, as the mod uses it. Not the real class.
package net.minecraft.client.gui.screens;

public abstract class Screen {
    protected net.minecraft.client.Minecraft f_96541_;
}
