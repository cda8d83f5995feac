// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.Screen, as the mod uses it. Not the real class.
// Keeps its title, size and widgets; Minecraft.setScreen runs init, which (re)builds the widgets.
// Mouse and key input go to the widgets; Escape closes the screen; a command link sends its command. Nothing is drawn.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component f_96539_;
    protected net.minecraft.client.Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_, f_96544_;
    public final List<Renderable> renderables = new ArrayList<>();
    public final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) { this.f_96539_ = title; }

    public Component m_96636_() { return f_96539_; }

    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7522_(null);
        m_7856_();
    }
    protected void m_7856_() { }
    protected void m_232761_() { m_169413_(); m_7522_(null); m_7856_(); }
    protected void m_169413_() { renderables.clear(); children.clear(); }

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) { renderables.add(widget); children.add(widget); return widget; }
    protected <T extends Renderable> T m_169394_(T widget) { renderables.add(widget); return widget; }
    protected <T extends GuiEventListener> T m_7787_(T widget) { children.add(widget); return widget; }
    protected void m_169411_(GuiEventListener widget) { if (widget instanceof Renderable r) renderables.remove(r); children.remove(widget); }
    public List<? extends GuiEventListener> m_6702_() { return children; }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : new ArrayList<>(renderables)) r.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
    /**
     * Draws nothing, where Minecraft's screen draws its dimmed or dirt background here.
     */
    public void m_280273_(GuiGraphics graphics) { }

    public void m_86600_() { }
    public void m_7861_() { }
    public boolean m_7043_() { return true; }
    public boolean m_6913_() { return true; }
    public void m_7379_() { f_96541_.m_91152_(null); }

    public GuiEventListener m_7222_() { return focused; }
    public void m_7522_(GuiEventListener listener) {
        if (focused != null) focused.m_93692_(false);
        if (listener != null) listener.m_93692_(true);
        focused = listener;
    }
    @Override public void m_93692_(boolean focused) { }
    @Override public boolean m_93696_() { return true; }

    @Override public boolean m_6375_(double x, double y, int button) {
        for (GuiEventListener child : new ArrayList<>(children))
            if (child.m_6375_(x, y, button)) { m_7522_(child); if (button == 0) dragging = true; return true; }
        return false;
    }
    @Override public boolean m_6348_(double x, double y, int button) {
        dragging = false;
        // Goes to the focused child; Minecraft's screen instead gives the release to the child
        // under the mouse.
        return focused != null && focused.m_6348_(x, y, button);
    }
    @Override public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.m_7979_(x, y, button, dx, dy);
    }
    @Override public boolean m_6050_(double x, double y, double scroll) {
        for (GuiEventListener child : new ArrayList<>(children)) if (child.m_5953_(x, y) && child.m_6050_(x, y, scroll)) return true;
        return false;
    }
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        if (key == 256 && m_6913_()) { m_7379_(); return true; }
        // Has no Tab or arrow-key focus navigation, which Minecraft's screen performs when the
        // focused child declines the key.
        return focused != null && focused.m_7933_(key, scan, modifiers);
    }
    @Override public boolean m_5534_(char c, int modifiers) { return focused != null && focused.m_5534_(c, modifiers); }
    @Override public void m_94757_(double x, double y) { for (GuiEventListener child : children) child.m_94757_(x, y); }

    /** handleComponentClicked: a click on text of this style; a RUN_COMMAND link sends its command ("/..."), as the player's, to the server. */
    public boolean handleComponentClicked(net.minecraft.network.chat.Style style) {
        net.minecraft.network.chat.ClickEvent click = style.getClickEvent();
        // Acts only on RUN_COMMAND; Minecraft's screen also opens links and files, suggests
        // commands, copies to the clipboard and inserts shift-clicked text.
        if (click == null || click.m_130622_() != net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND || !click.m_130623_().startsWith("/")) return false;
        f_96541_.f_91074_.f_108617_.sendCommand(click.m_130623_().substring(1));
        return true;
    }

    public static List<Component> m_280152_(Minecraft minecraft, ItemStack stack) {
        return stack.m_41651_(minecraft.f_91074_, TooltipFlag.f_256752_);
    }
}
