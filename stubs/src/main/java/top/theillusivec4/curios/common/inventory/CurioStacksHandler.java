// Stand-in for Curios API 5 (Forge 1.20.1): the Curios slot type of one entity (its CurioStacksHandler). Not the real class.
// A slot type's stacks, cosmetic stacks and render toggles; its size is the base size changed by its
// slot modifiers. On the server a changed stack (set, or changed in place and seen on tick) runs the items'
// onUnequip/onEquip and posts CurioChangeEvent, and a change is synced to the clients; tick runs curioTick.
package top.theillusivec4.curios.common.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class CurioStacksHandler implements ICurioStacksHandler {
    private final LivingEntity entity;
    private final String identifier;
    private final int baseSize;
    private final DynamicStackHandler stacks, cosmeticStacks;
    private final List<ItemStack> previous = new ArrayList<>();
    private final List<Boolean> renders = new ArrayList<>();
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();

    public CurioStacksHandler(LivingEntity entity, String identifier, int size) {
        this.entity = entity;
        this.identifier = identifier;
        this.baseSize = size;
        this.stacks = new DynamicStackHandler(0, this::changed, (slot, stack) -> valid(slot, stack, false));
        this.cosmeticStacks = new DynamicStackHandler(0, (slot, from, to) -> {}, (slot, stack) -> valid(slot, stack, true));
        update();
    }

    @Override public Map<UUID, AttributeModifier> getModifiers() { return Collections.unmodifiableMap(modifiers); }

    @Override public void addPermanentModifier(AttributeModifier modifier) {
        modifiers.put(modifier.m_22209_(), modifier);
        update();
        top.theillusivec4.curios.common.network.NetworkHandler.sync(entity);
    }

    @Override public List<Boolean> getRenders() { return renders; }

    /** Applies the modifiers to the base size; stacks of removed slots drop at the wearer. */
    private void update() {
        double size = baseSize, multiplier = 1;
        for (AttributeModifier modifier : modifiers.values()) switch (modifier.m_22217_()) {
            case ADDITION -> size += modifier.m_22218_();
            case MULTIPLY_BASE -> size += baseSize * modifier.m_22218_();
            case MULTIPLY_TOTAL -> multiplier *= 1 + modifier.m_22218_();
        }
        int slots = Math.max(0, (int) (size * multiplier));
        for (int slot = slots; slot < stacks.getSlots(); slot++) {
            ItemStack removed = stacks.getStackInSlot(slot);
            stacks.setStackInSlot(slot, ItemStack.f_41583_);
            if (!removed.m_41619_()) entity.m_19983_(removed);
        }
        stacks.resize(slots);
        cosmeticStacks.resize(slots).forEach(stack -> { if (!stack.m_41619_()) entity.m_19983_(stack); });
        while (previous.size() > slots) previous.remove(previous.size() - 1);
        while (previous.size() < slots) previous.add(ItemStack.f_41583_);
        while (renders.size() > slots) renders.remove(renders.size() - 1);
        while (renders.size() < slots) renders.add(true);
    }

    @Override public String getIdentifier() { return identifier; }

    @Override public int getSlots() { return stacks.getSlots(); }

    @Override public IDynamicStackHandler getStacks() { return stacks; }

    @Override public IDynamicStackHandler getCosmeticStacks() { return cosmeticStacks; }

    public SlotContext context(int slot, boolean cosmetic) { return new SlotContext(identifier, entity, slot, cosmetic, true); }

    private boolean valid(int slot, ItemStack stack, boolean cosmetic) {
        return top.theillusivec4.curios.api.CuriosApi.isStackValid(context(slot, cosmetic), stack);
    }

    private void changed(int slot, ItemStack from, ItemStack to) {
        if (ItemStack.m_41728_(from, to)) return;
        previous.set(slot, to.m_41777_());
        fire(slot, from, to);
    }

    /** On the server: the items' unequip and equip, CurioChangeEvent, then the clients that see the entity get its curios. */
    private void fire(int slot, ItemStack from, ItemStack to) {
        if (entity.m_9236_() != null && entity.m_9236_().f_46443_) return; // the client's copy only takes what the server sends
        SlotContext context = context(slot, false);
        if (!from.m_41619_() && from.m_41720_() instanceof ICurioItem curio) curio.onUnequip(context, to, from);
        if (!to.m_41619_() && to.m_41720_() instanceof ICurioItem curio) curio.onEquip(context, from, to);
        MinecraftForge.EVENT_BUS.post(new CurioChangeEvent(entity, identifier, slot, from, to));
        top.theillusivec4.curios.common.network.NetworkHandler.sync(entity);
    }

    public void tick() {
        for (int slot = 0; slot < stacks.getSlots(); slot++) {
            ItemStack stack = stacks.getStackInSlot(slot);
            if (!stack.m_41619_() && stack.m_41720_() instanceof ICurioItem curio) curio.curioTick(context(slot, false), stack);
            if (!ItemStack.m_41728_(previous.get(slot), stack)) {
                ItemStack from = previous.get(slot);
                previous.set(slot, stack.m_41777_());
                fire(slot, from, stack);
            }
        }
    }
}
