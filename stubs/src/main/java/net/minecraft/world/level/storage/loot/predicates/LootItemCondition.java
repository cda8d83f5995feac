// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.storage.loot.predicates.LootItemCondition, as the mod uses it. Not the real class.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.Set;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public interface LootItemCondition extends java.util.function.Predicate<LootContext> {
    LootItemConditionType m_7940_(); // getType
    default Set<LootContextParam<?>> m_6231_() { return Set.of(); } // getReferencedContextParams
}
