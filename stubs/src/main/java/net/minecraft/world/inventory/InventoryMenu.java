// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.InventoryMenu, as the mod uses it. Not the real class:
// the player's own menu: result 0, crafting 1-4, armour 5-8, inventory 9-35, hotbar 36-44, offhand 45.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public final boolean f_39812_; // active
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.f_39812_ = active; this.owner = owner;
        SimpleContainer crafting = new SimpleContainer(5);
        // The result and crafting slots are plain slots on one five-slot container with no recipe
        // lookup, unlike the game's crafting result slot.
        for (int i = 0; i < 5; i++) m_38897_(new Slot(crafting, i, 0, 0));
        for (int i = 0; i < 4; i++) m_38897_(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) m_38897_(new Slot(inventory, c + (r + 1) * 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) m_38897_(new Slot(inventory, c, 8 + c * 18, 142));
        m_38897_(new Slot(inventory, 40, 77, 62));
    }

    @Override public boolean m_6875_(Player player) { return true; }
    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
}
