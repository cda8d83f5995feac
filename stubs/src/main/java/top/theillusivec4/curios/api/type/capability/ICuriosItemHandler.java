// Stand-in for Curios API 5 (Forge 1.20.1): top.theillusivec4.curios.api.type.capability.ICuriosItemHandler, as the mod uses it. Not the real class.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    LivingEntity getWearer();

    Map<String, ICurioStacksHandler> getCurios();

    Optional<ICurioStacksHandler> getStacksHandler(String identifier);

    /** All equipped (non-cosmetic) curio slots as one handler, slot types in order. */
    IItemHandlerModifiable getEquippedCurios();

    Optional<SlotResult> findFirstCurio(Item item);

    /** Puts the stack in that slot of that slot type, if it has the slot. */
    void setEquippedCurio(String identifier, int index, ItemStack stack);
}
