// Stand-in for the Palladium mod: its "not" condition, as the mod's power definitions use it. Not the real class.
package net.threetag.palladium.condition;

import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.util.context.DataContext;

public class NotCondition extends Condition {
    private final Condition condition;

    public NotCondition(Condition condition) { this.condition = condition; }

    @Override public boolean active(DataContext context) { return !condition.active(context); }

    @Override public ConditionSerializer getSerializer() { return ConditionSerializer.REGISTRY.get(new ResourceLocation("palladium", "not")); }
}
