// Stand-in for Curios API 5 (Forge 1.20.1): top.theillusivec4.curios.api.SlotContext, as the mod uses it. Not the real class.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}
