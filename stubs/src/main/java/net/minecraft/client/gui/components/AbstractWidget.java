// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.components.AbstractWidget, as the mod uses it. Not the real class.
// Keeps bounds, message, tooltip and active/visible/focused/hovered state; clicks inside the bounds reach onClick; rendering
// records the widget in the GuiGraphics.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int f_93618_, f_93619_;
    private int x, y;
    private Component message;
    private Tooltip tooltip;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    protected boolean f_93622_;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.f_93618_ = width; this.f_93619_ = height; this.message = message;
    }

    public int m_252754_() { return x; }
    public int m_252907_() { return y; }
    public void m_252865_(int x) { this.x = x; }
    public void m_253211_(int y) { this.y = y; }
    public void m_264152_(int x, int y) { this.x = x; this.y = y; }
    public int m_5711_() { return f_93618_; }
    public int m_93694_() { return f_93619_; }
    public void m_93674_(int width) { f_93618_ = width; }
    public Component m_6035_() { return message; }
    public void m_93666_(Component message) { this.message = message; }
    public void m_257544_(Tooltip tooltip) { this.tooltip = tooltip; }
    public Tooltip m_278622_() { return tooltip; }
    public boolean m_198029_() { return f_93622_ || focused; }
    public boolean m_274382_() { return f_93622_; }
    public boolean m_142518_() { return f_93624_ && f_93623_; }
    @Override public void m_93692_(boolean focused) { this.focused = focused; }
    @Override public boolean m_93696_() { return focused; }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        f_93622_ = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        // Hands the widget to a GuiGraphics.widget call that Minecraft's class does not have;
        // there, render draws through renderWidget.
        graphics.widget(label(), x, y, f_93618_, f_93619_, f_93623_, () -> m_87963_(graphics, mouseX, mouseY, partialTick));
    }
    /** What the player reads on the widget. */
    protected String label() { return message == null ? "" : message.getString(); }
    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    @Override public boolean m_5953_(double mx, double my) { return m_142518_() && mx >= x && my >= y && mx < x + f_93618_ && my < y + f_93619_; }
    @Override public boolean m_6375_(double mx, double my, int button) {
        // Plays no click sound here, where Minecraft's widget plays the button press sound before
        // onClick.
        if (!m_142518_() || button != 0 || !m_5953_(mx, my)) return false;
        m_5716_(mx, my);
        return true;
    }
    @Override public boolean m_6348_(double mx, double my, int button) {
        if (button != 0) return false;
        m_7691_(mx, my);
        return true;
    }
    @Override public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (button != 0) return false;
        m_7212_(mx, my, dx, dy);
        return true;
    }
    public void m_5716_(double mx, double my) { }
    public void m_7691_(double mx, double my) { }
    protected void m_7212_(double mx, double my, double dx, double dy) { }
}
