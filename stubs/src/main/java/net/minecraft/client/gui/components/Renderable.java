// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.components.Renderable, as the mod uses it. Not the real class.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
    void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
