// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.components.AbstractButton, as the mod uses it. Not the real class.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends net.minecraft.client.gui.components.AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }
    public abstract void m_5691_();
    @Override public void m_5716_(double mx, double my) { m_5691_(); }
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        if (!f_93623_ || !f_93624_ || !m_93696_() || key != 257 && key != 32 && key != 335) return false;
        m_5691_();
        return true;
    }
    /**
     * Draws nothing here, where Minecraft's button draws its background and message.
     */
    @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
}
