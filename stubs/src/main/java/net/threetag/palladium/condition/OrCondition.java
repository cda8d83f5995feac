// Stand-in for the Palladium mod: net.threetag.palladium.condition.OrCondition, as the mod uses it. Not the real class.
package net.threetag.palladium.condition;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.property.PropertyManager;

public class OrCondition extends Condition {
    public final Condition[] conditions;

    public OrCondition(List<Condition> conditions) { this.conditions = conditions.toArray(new Condition[0]); }

    @Override public boolean active(DataContext context) {
        for (Condition c : conditions) if (c.active(context)) return true;
        return false;
    }

    /** The conditions inside keep their per-ability state (a nested buy condition its bought flag). */
    @Override public void registerAbilityProperties(AbilityInstance ability, PropertyManager properties) {
        for (Condition c : conditions) c.registerAbilityProperties(ability, properties);
    }

    @Override public ConditionSerializer getSerializer() { return ConditionSerializer.REGISTRY.get(new ResourceLocation("palladium", "or")); }
}
