// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.inventory.AbstractContainerScreen, as the mod uses it. Not the real class.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;

public abstract class AbstractContainerScreen<T extends net.minecraft.world.inventory.AbstractContainerMenu> extends net.minecraft.client.gui.screens.Screen {
    protected final T f_97732_;
    protected int f_97726_ = 176, f_97727_ = 166;
    protected int f_97735_, f_97736_;

    public AbstractContainerScreen(T menu, net.minecraft.world.entity.player.Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
    }
    @Override protected void m_7856_() { f_97735_ = (f_96543_ - f_97726_) / 2; f_97736_ = (f_96544_ - f_97727_) / 2; }
    /** onClose: the client's player closes the menu (which tells the server), then the screen closes. */
    @Override public void m_7379_() { f_96541_.f_91074_.m_6915_(); super.m_7379_(); }
    public T m_6262_() { return f_97732_; }
    public int getGuiLeft() { return f_97735_; }
    public int getGuiTop() { return f_97736_; }
    public int getXSize() { return f_97726_; }
    public int getYSize() { return f_97727_; }
}
