// Stand-in for Curios API 5 (Forge 1.20.1): one entity's curios inventory (its ICuriosItemHandler). Not the real class.
// Slot types by identifier: the wearer's type starts with those its curios entity data gives, any other is made
// when first asked for, and every slot type known so far is listed.
package top.theillusivec4.curios.common.capability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;
import top.theillusivec4.curios.common.inventory.CurioStacksHandler;

public class CurioInventory implements ICuriosItemHandler {
    private final LivingEntity wearer;
    private final Map<String, CurioStacksHandler> curios = new LinkedHashMap<>();

    public CurioInventory(LivingEntity wearer) {
        this.wearer = wearer;
        CuriosApi.entitySlotIds(wearer.m_6095_()).forEach(this::handler);
    }

    @Override public LivingEntity getWearer() { return wearer; }

    private CurioStacksHandler handler(String identifier) {
        return curios.computeIfAbsent(identifier, id -> new CurioStacksHandler(wearer, id, CuriosApi.getSlotSize(id)));
    }

    @Override public Map<String, ICurioStacksHandler> getCurios() {
        // Every slot type the API knows is added to this wearer here, so the map holds all of
        // them, unlike Curios, whose map holds only the slot types given to the wearer.
        CuriosApi.getSlotIdentifiers().forEach(this::handler);
        return Collections.unmodifiableMap(curios);
    }

    /**
     * Any identifier gets a slot type in this stub, made on first use, so the Optional is never
     * empty and setEquippedCurio also makes the type; Curios gives an empty Optional for a slot
     * type the wearer lacks.
     */
    @Override public Optional<ICurioStacksHandler> getStacksHandler(String identifier) { return Optional.of(handler(identifier)); }

    @Override public void setEquippedCurio(String identifier, int index, ItemStack stack) {
        CurioStacksHandler handler = handler(identifier);
        if (index >= 0 && index < handler.getSlots()) handler.getStacks().setStackInSlot(index, stack);
    }

    @Override public IItemHandlerModifiable getEquippedCurios() {
        List<IDynamicStackHandler> handlers = new ArrayList<>();
        getCurios().values().forEach(handler -> handlers.add(handler.getStacks()));
        return new Combined(handlers);
    }

    @Override public Optional<SlotResult> findFirstCurio(Item item) {
        getCurios();
        for (CurioStacksHandler handler : curios.values())
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStacks().getStackInSlot(slot);
                if (!stack.m_41619_() && stack.m_150930_(item)) return Optional.of(new SlotResult(handler.context(slot, false), stack));
            }
        return Optional.empty();
    }

    /** writeTag: each slot type's modifiers, stacks and cosmetic stacks, by identifier (what the wearer's save and the client's sync hold). */
    public net.minecraft.nbt.CompoundTag writeTag() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        curios.forEach((id, handler) -> {
            net.minecraft.nbt.CompoundTag slots = new net.minecraft.nbt.CompoundTag();
            slots.m_128365_("Stacks", write(handler.getStacks()));
            slots.m_128365_("Cosmetics", write(handler.getCosmeticStacks()));
            net.minecraft.nbt.ListTag modifiers = new net.minecraft.nbt.ListTag();
            handler.getModifiers().values().forEach(modifier -> modifiers.add(modifier.m_22219_()));
            slots.m_128365_("Modifiers", modifiers);
            tag.m_128365_(id, slots);
        });
        return tag;
    }

    /** readTag: the saved modifiers and stacks take the place of those the slots hold. */
    public void readTag(net.minecraft.nbt.CompoundTag tag) {
        for (String id : tag.m_128431_()) {
            CurioStacksHandler handler = handler(id);
            net.minecraft.nbt.ListTag modifiers = tag.m_128469_(id).m_128437_("Modifiers", 10);
            for (int i = 0; i < modifiers.size(); i++) {
                net.minecraft.world.entity.ai.attributes.AttributeModifier modifier = net.minecraft.world.entity.ai.attributes.AttributeModifier.m_22212_(modifiers.m_128728_(i));
                if (!handler.getModifiers().containsKey(modifier.m_22209_())) handler.addPermanentModifier(modifier);
            }
            for (IDynamicStackHandler stacks : List.of(handler.getStacks(), handler.getCosmeticStacks()))
                for (int slot = 0; slot < stacks.getSlots(); slot++) stacks.setStackInSlot(slot, ItemStack.f_41583_);
            read(tag.m_128469_(id).m_128437_("Stacks", 10), handler.getStacks());
            read(tag.m_128469_(id).m_128437_("Cosmetics", 10), handler.getCosmeticStacks());
        }
    }

    private static net.minecraft.nbt.ListTag write(IDynamicStackHandler stacks) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (int slot = 0; slot < stacks.getSlots(); slot++) {
            if (stacks.getStackInSlot(slot).m_41619_()) continue;
            net.minecraft.nbt.CompoundTag item = new net.minecraft.nbt.CompoundTag();
            item.m_128405_("Slot", slot);
            list.add(stacks.getStackInSlot(slot).m_41739_(item));
        }
        return list;
    }

    private static void read(net.minecraft.nbt.ListTag list, IDynamicStackHandler stacks) {
        for (int i = 0; i < list.size(); i++) {
            int slot = list.m_128728_(i).m_128451_("Slot");
            if (slot >= 0 && slot < stacks.getSlots()) stacks.setStackInSlot(slot, ItemStack.m_41712_(list.m_128728_(i)));
        }
    }

    public void tick() { List.copyOf(curios.values()).forEach(CurioStacksHandler::tick); }

    /** On death: each stack goes by its drop rule (DEFAULT keeps a player's with keepInventory, else drops). */
    public void dropOnDeath(LivingDropsEvent event) {
        boolean keepDefault = wearer instanceof Player && wearer.m_9236_().m_46469_().m_46207_(GameRules.f_46133_);
        for (CurioStacksHandler handler : List.copyOf(curios.values()))
            for (IDynamicStackHandler stacks : List.of(handler.getStacks(), handler.getCosmeticStacks()))
                for (int slot = 0; slot < stacks.getSlots(); slot++) {
                    ItemStack stack = stacks.getStackInSlot(slot);
                    if (stack.m_41619_()) continue;
                    ICurio.DropRule rule = stack.m_41720_() instanceof ICurioItem curio ? curio.getDropRule(handler.context(slot, stacks != handler.getStacks()),
                            event.getSource(), event.getLootingLevel(), event.isRecentlyHit(), stack) : ICurio.DropRule.DEFAULT;
                    if (rule == ICurio.DropRule.ALWAYS_KEEP || rule == ICurio.DropRule.DEFAULT && keepDefault) continue;
                    stacks.setStackInSlot(slot, ItemStack.f_41583_);
                    if (rule != ICurio.DropRule.DESTROY)
                        event.getDrops().add(new ItemEntity(wearer.m_9236_(), wearer.m_20185_(), wearer.m_20188_() - 0.3, wearer.m_20189_(), stack));
                }
    }

    /** Several handlers seen as one, slot after slot. */
    private record Combined(List<IDynamicStackHandler> handlers) implements IItemHandlerModifiable {
        private IDynamicStackHandler at(int[] slot) {
            for (IDynamicStackHandler handler : handlers) { if (slot[0] < handler.getSlots()) return handler; slot[0] -= handler.getSlots(); }
            throw new IndexOutOfBoundsException("Curio slot out of range");
        }
        public int getSlots() { return handlers.stream().mapToInt(IDynamicStackHandler::getSlots).sum(); }
        public ItemStack getStackInSlot(int slot) { int[] s = {slot}; return at(s).getStackInSlot(s[0]); }
        public void setStackInSlot(int slot, ItemStack stack) { int[] s = {slot}; at(s).setStackInSlot(s[0], stack); }
        public boolean isItemValid(int slot, ItemStack stack) { int[] s = {slot}; return at(s).isItemValid(s[0], stack); }
        public int getSlotLimit(int slot) { int[] s = {slot}; return ((top.theillusivec4.curios.common.inventory.DynamicStackHandler) at(s)).getSlotLimit(s[0]); }
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { int[] s = {slot}; return ((top.theillusivec4.curios.common.inventory.DynamicStackHandler) at(s)).insertItem(s[0], stack, simulate); }
        public ItemStack extractItem(int slot, int amount, boolean simulate) { int[] s = {slot}; return ((top.theillusivec4.curios.common.inventory.DynamicStackHandler) at(s)).extractItem(s[0], amount, simulate); }
    }
}
