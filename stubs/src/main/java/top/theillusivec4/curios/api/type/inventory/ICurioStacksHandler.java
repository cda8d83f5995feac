// Stand-in for Curios API 5 (Forge 1.20.1): top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler, as the mod uses it. Not the real class.
package top.theillusivec4.curios.api.type.inventory;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public interface ICurioStacksHandler {
    String getIdentifier();

    int getSlots();

    IDynamicStackHandler getStacks();

    IDynamicStackHandler getCosmeticStacks();

    /** Whether each slot's curio is rendered. */
    List<Boolean> getRenders();

    Map<UUID, AttributeModifier> getModifiers();

    /** A modifier of the slot count. */
    void addPermanentModifier(AttributeModifier modifier);
}
