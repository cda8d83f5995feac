// Stand-in for the Palladium mod: its ability_unlocked / ability_enabled conditions, as the mod's power definitions use them. Not the real class.
package net.threetag.palladium.condition;

import com.google.gson.JsonObject;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.context.DataContext;

/** Active while another ability of the same power is unlocked (or enabled); that ability is a dependency. */
public class AbilityStateCondition extends Condition {
    private final String ability;
    private final boolean enabled;

    private AbilityStateCondition(String ability, boolean enabled) { this.ability = ability; this.enabled = enabled; }

    static Condition unlocked(JsonObject json) { return new AbilityStateCondition(json.get("ability").getAsString(), false); }

    static Condition enabled(JsonObject json) { return new AbilityStateCondition(json.get("ability").getAsString(), true); }

    @Override public boolean active(DataContext context) {
        IPowerHolder holder = context.getPowerHolder();
        AbilityInstance other = holder == null ? null : holder.getAbilities().get(ability);
        return other != null && (enabled ? other.isEnabled() : other.isUnlocked());
    }

    @Override public List<String> getDependentAbilities() { return List.of(ability); }

    @Override public ConditionSerializer getSerializer() {
        return ConditionSerializer.REGISTRY.get(new ResourceLocation("palladium", enabled ? "ability_enabled" : "ability_unlocked"));
    }
}
