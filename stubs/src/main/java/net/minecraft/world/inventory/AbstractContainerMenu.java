// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.AbstractContainerMenu, as the mod uses it. Not the real class:
// its slots and the stack the player carries; a pickup click swaps the carried stack with the slot's.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>(); // slots
    public final int f_38840_; // containerId
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.f_41583_;
    private int stateId;

    protected AbstractContainerMenu() { this(null, 0); }
    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) { this.menuType = menuType; this.f_38840_ = containerId; }

    public MenuType<?> m_6772_() { return menuType; } // getType
    protected Slot m_38897_(Slot slot) { slot.f_40219_ = f_38839_.size(); f_38839_.add(slot); return slot; } // addSlot
    public Slot m_38853_(int index) { return f_38839_.get(index); } // getSlot
    public int m_182423_() { stateId = stateId + 1 & 32767; return stateId; } // incrementStateId
    public int m_182424_() { return stateId; } // getStateId
    public ItemStack m_142621_() { return carried; } // getCarried
    public void m_142503_(ItemStack stack) { carried = stack; } // setCarried
    public boolean m_6875_(Player player) { return true; } // stillValid
    public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; } // quickMoveStack: moves nothing unless a menu says how
    public void m_150399_(int index, int button, ClickType type, Player player) { // clicked
        if (type == ClickType.QUICK_MOVE && index >= 0) { m_7648_(player, index); return; }
        if (type != ClickType.PICKUP || index < 0 || index >= f_38839_.size()) return;
        Slot slot = f_38839_.get(index);
        ItemStack inSlot = slot.m_7993_();
        if (!slot.m_8010_(player) || !carried.m_41619_() && !slot.m_5857_(carried)) return;
        slot.m_5852_(carried);
        carried = inSlot;
    }
    public void m_6877_(Player player) {} // removed
    public void m_38946_() {} // broadcastChanges: no client here
}
