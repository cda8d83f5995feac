// Stand-in for the Palladium mod: net.threetag.palladium.accessory.AccessoryPlayerData, as the mod uses it. Not the real class.
package net.threetag.palladium.accessory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The accessories a player wears, by slot. */
public class AccessoryPlayerData {
    private final Map<AccessorySlot, List<Accessory>> slots = new LinkedHashMap<>();

    public Map<AccessorySlot, List<Accessory>> getSlots() { return slots; }

    public void equip(AccessorySlot slot, Accessory accessory) {
        List<Accessory> worn = slots.computeIfAbsent(slot, s -> new ArrayList<>());
        if (!worn.contains(accessory)) worn.add(accessory);
    }

    public void disable(AccessorySlot slot, Accessory accessory, net.minecraft.world.entity.player.Player player) { unEquip(slot, accessory); }

    public void unEquip(AccessorySlot slot, Accessory accessory) {
        List<Accessory> worn = slots.get(slot);
        if (worn != null && worn.remove(accessory) && worn.isEmpty()) slots.remove(slot);
    }
}
