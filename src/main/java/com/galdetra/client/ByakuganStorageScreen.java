/*
 * Shows a paged, read-only grid of storage slots delivered by the network. receive opens a new
 * screen for a non-empty list, but only while the local player exists and is alive; an empty list
 * instead closes any open instance of this screen. Setup centres a panel and adds previous, next
 * and close buttons that share the page field with drawing. Each frame draws up to 54 slots in a
 * 9-column grid, plus a tooltip for the slot under the mouse. Each tick closes the screen once the
 * player is gone or dead.
 */
package com.galdetra.client;

import com.galdetra.ByakuganNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Read-only, paged view of a Storage Read snapshot using vanilla item rendering and tooltips.
 */
public final class ByakuganStorageScreen extends Screen {
    /**
     * Six rows of nine slots per page.
     */
    private static final int PAGE_SIZE = 54;
    private final List<ByakuganNetwork.StorageSlot> slots;
    private int page;
    private int left;
    private int top;

    private ByakuganStorageScreen(Component target, List<ByakuganNetwork.StorageSlot> slots) {
        super(Component.m_237113_("Storage Read: ").m_7220_(target));
        this.slots = slots;
    }

    public static void receive(Component target, List<ByakuganNetwork.StorageSlot> slots) {
        Minecraft mc = Minecraft.m_91087_();
        if (slots.isEmpty()) {
            // Only a screen of this type is closed, so an empty list never dismisses some other
            // open screen.
            if (mc.f_91080_ instanceof ByakuganStorageScreen) {
                mc.m_91152_(null);
            }
        } else if (mc.f_91074_ != null && mc.f_91074_.m_6084_()) {
            mc.m_91152_(new ByakuganStorageScreen(target, slots));
        }
    }

    @Override
    protected void m_7856_() {
        // Centres a 198 by 202 panel; the buttons and slot grid are placed relative to left and
        // top.
        left = (f_96543_ - 198) / 2;
        top = (f_96544_ - 202) / 2;
        m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> page = Math.max(0, page - 1))
                .m_252987_(left, top + 172, 24, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(">"),
                b -> page = Math.min((slots.size() - 1) / PAGE_SIZE, page + 1))
                .m_252987_(left + 174, top + 172, 24, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
                .m_252987_(left + 66, top + 172, 66, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        g.m_280509_(left - 8, top - 8, left + 206, top + 200, 0xF0202634);
        g.m_280137_(this.f_96547_, this.f_96547_.m_92834_(this.f_96539_.getString(), 198),
                this.f_96543_ / 2, top, 0xD4F7FF);
        // A list of exactly 256 slots is labelled as only the first part of the storage.
        g.m_280137_(this.f_96547_, slots.size() == 256 ? "Snapshot (first 256 slots)" : "Read-only snapshot",
                this.f_96543_ / 2, top + 14, 0xAAAAAA);
        int hovered = -1;
        // Stops at the page end or the list end, so the last page may be partly filled.
        for (int i = 0; i < PAGE_SIZE && page * PAGE_SIZE + i < slots.size(); i++) {
            // Cells are 22 wide and 20 tall; e.g. i = 10 lands in column 1, row 1.
            int x = left + i % 9 * 22;
            int y = top + 34 + i / 9 * 20;
            ByakuganNetwork.StorageSlot slot = slots.get(page * PAGE_SIZE + i);
            g.m_280509_(x, y, x + 20, y + 18, 0xFF454C5B);
            g.m_280480_(slot.stack(), x + 2, y + 1);
            g.m_280370_(this.f_96547_, slot.stack(), x + 2, y + 1);
            if (mouseX >= x && mouseX < x + 20 && mouseY >= y && mouseY < y + 18) {
                hovered = page * PAGE_SIZE + i;
            }
        }
        // Page total uses ceiling division: 120 slots gives (120 + 53) / 54 = 3.
        g.m_280137_(this.f_96547_, (page + 1) + " / " + ((slots.size() + PAGE_SIZE - 1) / PAGE_SIZE),
                this.f_96543_ / 2, top + 158, 0xFFFFFF);
        // Buttons are drawn before the tooltip, so the tooltip appears on top of them.
        super.m_88315_(g, mouseX, mouseY, partial);
        if (hovered >= 0) {
            ByakuganNetwork.StorageSlot slot = slots.get(hovered);
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.m_237113_(slot.label()));
            // An empty stack gets an "Empty" line in place of the item's own tooltip lines.
            if (!slot.stack().m_41619_()) {
                tooltip.addAll(this.m_280152_(this.f_96541_, slot.stack()));
            } else {
                tooltip.add(Component.m_237113_("Empty"));
            }
            g.m_280666_(this.f_96547_, tooltip, mouseX, mouseY);
        }
    }

    @Override
    public void m_86600_() {
        // Closes the screen if the player disappears or dies while it is open.
        if (this.f_96541_.f_91074_ == null || !this.f_96541_.f_91074_.m_6084_()) {
            m_7379_();
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
