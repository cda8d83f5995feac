// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.gui.overlay.IGuiOverlay, one part of the HUD. Not the real class.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface IGuiOverlay {
    void render(ForgeGui gui, GuiGraphics guiGraphics, float partialTick, int screenWidth, int screenHeight);
}
