// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.components.AbstractSliderButton, as the mod uses it. Not the real class.
// Keeps a value in [0, 1] set by clicks and drags along its width.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends net.minecraft.client.gui.components.AbstractWidget {
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    protected abstract void m_5695_();
    protected abstract void m_5697_();

    private void m_93585_(double value) {
        double old = f_93577_;
        f_93577_ = Math.max(0D, Math.min(1D, value));
        if (old != f_93577_) m_5697_();
        m_5695_();
    }
    private void m_93582_(double mouseX) { m_93585_((mouseX - (m_252754_() + 4)) / (double) (f_93618_ - 8)); }
    @Override public void m_5716_(double mx, double my) { m_93582_(mx); }
    @Override protected void m_7212_(double mx, double my, double dx, double dy) { m_93582_(mx); }
    @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
}
