// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.player.Inventory, as the mod uses it. Not the real class.
// 36 main slots, 4 armour, 1 offhand, and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements net.minecraft.world.Container {
    public final List<ItemStack> f_35974_ = slots(36); // items
    public final List<ItemStack> f_35975_ = slots(4); // armor
    public final List<ItemStack> f_35976_ = slots(1); // offhand
    public final List<ItemStack> items = f_35974_, armor = f_35975_, offhand = f_35976_;
    private final List<List<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_; // selected
    public int selected;
    public final Player f_35978_; // player
    public final Player player;
    private static List<ItemStack> slots(int n) { ItemStack[] a = new ItemStack[n]; java.util.Arrays.fill(a, ItemStack.f_41583_); return java.util.Arrays.asList(a); }
    public Inventory(Player player) { this.f_35978_ = player; this.player = player; }
    /** The player's tick: each stack's inventoryTick, with its index in its compartment and whether that is the selected slot. */
    public void m_36068_() {
        for (List<ItemStack> compartment : compartments)
            for (int i = 0; i < compartment.size(); i++)
                if (!compartment.get(i).m_41619_()) compartment.get(i).m_41666_(player.m_9236_(), player, i, f_35977_ == i);
    }
    /** dropAll: every stack falls around the player (his death without keepInventory). */
    public void m_36071_() {
        for (List<ItemStack> compartment : compartments)
            for (int i = 0; i < compartment.size(); i++)
                if (!compartment.get(i).m_41619_()) { player.m_7197_(compartment.get(i), true, false); compartment.set(i, ItemStack.f_41583_); }
    }
    /** replaceWith: the stacks and selected slot of another inventory (a respawned player's). */
    public void m_36006_(Inventory other) {
        // Each stack is copied here; the game's replaceWith puts the other inventory's own stacks
        // into the slots.
        for (int c = 0; c < compartments.size(); c++) for (int i = 0; i < compartments.get(c).size(); i++) compartments.get(c).set(i, other.compartments.get(c).get(i).m_41777_());
        f_35977_ = selected = other.f_35977_;
    }
    public static int m_36059_() { return 9; }
    public static boolean m_36045_(int slot) { return slot >= 0 && slot < 9; }
    public ItemStack m_36056_() { return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_; }
    public ItemStack getSelected() { return m_36056_(); }
    public int m_36062_() { for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i; return -1; }
    public int getFreeSlot() { return m_36062_(); }
    public int m_18947_(Item item) { int n = 0; for (int i = 0; i < m_6643_(); i++) { ItemStack s = m_8020_(i); if (s.m_150930_(item)) n += s.m_41613_(); } return n; }
    public boolean m_36054_(ItemStack stack) { return m_36040_(-1, stack); }
    public boolean add(ItemStack stack) { return m_36054_(stack); }
    public boolean m_36040_(int slot, ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (slot == -1) {
            // Merging here runs through the main slots in order; the game tries the selected slot
            // and the offhand first, and in creative mode uses up a stack of which nothing fits.
            for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
                ItemStack s = f_35974_.get(i);
                if (!s.m_41619_() && ItemStack.m_150942_(s, stack) && s.m_41613_() < s.m_41741_()) {
                    int move = Math.min(stack.m_41613_(), s.m_41741_() - s.m_41613_()); s.m_41769_(move); stack.m_41774_(move);
                }
            }
            while (!stack.m_41619_()) {
                int free = m_36062_();
                // The game reports success once any part of the stack went in; here a partial fit
                // gives false.
                if (free < 0) return false;
                int move = Math.min(stack.m_41613_(), stack.m_41741_());
                f_35974_.set(free, stack.m_41620_(move));
            }
            return true;
        }
        if (!f_35974_.get(slot).m_41619_()) return false;
        f_35974_.set(slot, stack.m_41777_()); stack.m_41764_(0); return true;
    }
    public void m_150079_(ItemStack stack) { if (!m_36054_(stack) && !stack.m_41619_()) f_35978_.m_36176_(stack, false); }
    public int getContainerSize() { return m_6643_(); }
    public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); }
    public boolean m_7983_() { for (List<ItemStack> c : compartments) for (ItemStack s : c) if (!s.m_41619_()) return false; return true; }
    private List<ItemStack> part(int[] slot) { for (List<ItemStack> c : compartments) { if (slot[0] < c.size()) return c; slot[0] -= c.size(); } return null; }
    public ItemStack m_8020_(int slot) { int[] s = {slot}; List<ItemStack> c = part(s); return c == null ? ItemStack.f_41583_ : c.get(s[0]); }
    public ItemStack getItem(int slot) { return m_8020_(slot); }
    public void m_6836_(int slot, ItemStack stack) { int[] s = {slot}; List<ItemStack> c = part(s); if (c != null) c.set(s[0], stack); }
    public void setItem(int slot, ItemStack stack) { m_6836_(slot, stack); }
    public ItemStack m_7407_(int slot, int count) { ItemStack cur = m_8020_(slot); return cur.m_41619_() ? ItemStack.f_41583_ : cur.m_41620_(count); }
    public ItemStack m_8016_(int slot) { ItemStack cur = m_8020_(slot); m_6836_(slot, ItemStack.f_41583_); return cur; }
    /**
     * The game counts changes here; this stub does nothing.
     */
    public void m_6596_() {}
    public boolean m_6542_(Player p) { return !f_35978_.m_213877_() && p.m_20280_(f_35978_) <= 64.0; }
    public void m_6211_() { for (List<ItemStack> c : compartments) java.util.Collections.fill(c, ItemStack.f_41583_); }
    public ItemStack m_36052_(int slot) { return f_35975_.get(slot); }
}
