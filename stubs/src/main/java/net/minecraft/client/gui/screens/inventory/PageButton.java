// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.inventory.PageButton, the book's page-turn arrow. Not the real class.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A 23x13 arrow button without text; the printout names it by its arrow, ">" forward, "<" back. */
public class PageButton extends Button {
    private final boolean isForward;

    public PageButton(int x, int y, boolean isForward, Button.OnPress onPress, boolean playTurnSound) {
        super(x, y, 23, 13, Component.m_237119_(), onPress, f_252438_);
        this.isForward = isForward;
    }

    @Override protected String label() { return isForward ? ">" : "<"; }
}
