// Stand-in for Minecraft 1.20.1: net.minecraft.world.Container, as the mod uses it. Not the real class.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int m_6643_(); // getContainerSize
    ItemStack m_8020_(int slot); // getItem
    void m_6836_(int slot, ItemStack stack); // setItem
    default boolean m_7983_() { for (int i = 0; i < m_6643_(); i++) if (!m_8020_(i).m_41619_()) return false; return true; } // isEmpty
    default ItemStack m_7407_(int slot, int count) { // removeItem
        ItemStack s = m_8020_(slot);
        if (s.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack taken = s.m_41620_(count);
        if (s.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
        m_6596_();
        return taken;
    }
    default ItemStack m_8016_(int slot) { ItemStack s = m_8020_(slot); m_6836_(slot, ItemStack.f_41583_); return s; } // removeItemNoUpdate
    default int m_6893_() { return 64; } // getMaxStackSize
    default void m_6596_() {} // setChanged
    /**
     * Defaults to true here; Minecraft's Container declares stillValid without a body, so every
     * implementation must define it.
     */
    default boolean m_6542_(Player player) { return true; } // stillValid
    default void m_6211_() { for (int i = 0; i < m_6643_(); i++) m_6836_(i, ItemStack.f_41583_); } // clearContent
    default int m_18947_(net.minecraft.world.item.Item item) { int n = 0; for (int i = 0; i < m_6643_(); i++) if (m_8020_(i).m_150930_(item)) n += m_8020_(i).m_41613_(); return n; } // countItem
}
