// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.Slot, as the mod uses it. Not the real class.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container f_40218_; // container
    private final int slot;
    public int f_40219_; // index in its menu
    public final int f_40220_, f_40221_; // x, y

    public Slot(Container container, int slot, int x, int y) { this.f_40218_ = container; this.slot = slot; this.f_40220_ = x; this.f_40221_ = y; }

    public int getSlotIndex() { return slot; }
    public ItemStack m_7993_() { return f_40218_.m_8020_(slot); } // getItem
    public boolean m_6657_() { return !m_7993_().m_41619_(); } // hasItem
    public void m_5852_(ItemStack stack) { f_40218_.m_6836_(slot, stack); m_6654_(); } // set
    public void m_6654_() { f_40218_.m_6596_(); } // setChanged
    public ItemStack m_6201_(int count) { return f_40218_.m_7407_(slot, count); } // remove
    public boolean m_5857_(ItemStack stack) { return true; } // mayPlace
    public boolean m_8010_(Player player) { return true; } // mayPickup
    public int m_6641_() { return f_40218_.m_6893_(); } // getMaxStackSize
}
