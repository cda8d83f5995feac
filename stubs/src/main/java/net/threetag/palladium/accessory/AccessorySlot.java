// Stand-in for the Palladium mod: net.threetag.palladium.accessory.AccessorySlot, as the mod uses it. Not the real class.
package net.threetag.palladium.accessory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

/** A place on the player an accessory is worn, named palladium:NAME. */
public class AccessorySlot {
    private static final List<AccessorySlot> SLOTS = new ArrayList<>();
    public static final AccessorySlot HAT = new AccessorySlot("hat");
    public static final AccessorySlot HEAD = new AccessorySlot("head");
    public static final AccessorySlot FACE = new AccessorySlot("face");
    public static final AccessorySlot CHEST = new AccessorySlot("chest");
    public static final AccessorySlot BACK = new AccessorySlot("back");
    public static final AccessorySlot MAIN_ARM = new AccessorySlot("main_arm");
    public static final AccessorySlot OFF_ARM = new AccessorySlot("off_arm");
    public static final AccessorySlot MAIN_HAND = new AccessorySlot("main_hand");
    public static final AccessorySlot OFF_HAND = new AccessorySlot("off_hand");
    public static final AccessorySlot RIGHT_LEG = new AccessorySlot("right_leg");
    public static final AccessorySlot LEFT_LEG = new AccessorySlot("left_leg");
    public static final AccessorySlot SPECIAL = new AccessorySlot("special");

    private final ResourceLocation name;

    private AccessorySlot(String name) {
        this.name = new ResourceLocation("palladium", name);
        SLOTS.add(this);
    }

    public ResourceLocation getName() { return name; }

    public static AccessorySlot getSlotByName(ResourceLocation name) {
        for (AccessorySlot slot : SLOTS) if (slot.name.equals(name)) return slot;
        return null;
    }

    public static List<AccessorySlot> getSlots() { return Collections.unmodifiableList(SLOTS); }

    @Override public String toString() { return name.toString(); }
}
