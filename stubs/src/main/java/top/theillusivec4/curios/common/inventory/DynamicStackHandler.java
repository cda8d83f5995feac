// Stand-in for Curios API 5 (Forge 1.20.1): the Curios stacks of one slot type (its DynamicStackHandler). Not the real class.
// Holds the stacks; tells its owner when a slot's stack is replaced.
package top.theillusivec4.curios.common.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class DynamicStackHandler implements IDynamicStackHandler {
    public interface Listener { void changed(int slot, ItemStack from, ItemStack to); }

    private final List<ItemStack> stacks = new ArrayList<>();
    private final Listener listener;
    private final BiPredicate<Integer, ItemStack> validator;

    public DynamicStackHandler(int size, Listener listener, BiPredicate<Integer, ItemStack> validator) {
        resize(size);
        this.listener = listener;
        this.validator = validator;
    }

    /** Grows with empty slots or shrinks from the end; returns the stacks of removed slots. */
    public List<ItemStack> resize(int size) {
        List<ItemStack> removed = new ArrayList<>();
        while (stacks.size() < size) stacks.add(ItemStack.f_41583_);
        while (stacks.size() > size) removed.add(stacks.remove(stacks.size() - 1));
        return removed;
    }

    @Override public int getSlots() { return stacks.size(); }

    @Override public ItemStack getStackInSlot(int slot) { return stacks.get(slot); }

    @Override public void setStackInSlot(int slot, ItemStack stack) {
        ItemStack old = stacks.get(slot);
        // A null stack is stored here as the empty stack, whereas Forge's ItemStackHandler keeps
        // its stacks in a NonNullList, which rejects null.
        stacks.set(slot, stack == null ? ItemStack.f_41583_ : stack);
        if (old != stacks.get(slot)) listener.changed(slot, old, stacks.get(slot));
    }

    @Override public boolean isItemValid(int slot, ItemStack stack) { return validator.test(slot, stack); }

    public int getSlotLimit(int slot) { return 64; }

    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_() || !isItemValid(slot, stack)) return stack;
        ItemStack current = stacks.get(slot);
        int limit = Math.min(getSlotLimit(slot), stack.m_41741_());
        if (!current.m_41619_() && !ItemStack.m_150942_(current, stack)) return stack;
        int moved = Math.min(stack.m_41613_(), limit - (current.m_41619_() ? 0 : current.m_41613_()));
        if (moved <= 0) return stack;
        // A merge here replaces the slot's stack with a new stack of the combined count, whereas
        // Forge's ItemStackHandler grows the existing stack in place.
        if (!simulate) setStackInSlot(slot, stack.m_255036_(moved + (current.m_41619_() ? 0 : current.m_41613_())));
        return moved == stack.m_41613_() ? ItemStack.f_41583_ : stack.m_255036_(stack.m_41613_() - moved);
    }

    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack current = stacks.get(slot);
        if (amount <= 0 || current.m_41619_()) return ItemStack.f_41583_;
        int taken = Math.min(amount, current.m_41613_());
        if (!simulate) setStackInSlot(slot, taken == current.m_41613_() ? ItemStack.f_41583_ : current.m_255036_(current.m_41613_() - taken));
        return current.m_255036_(taken);
    }
}
