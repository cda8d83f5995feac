// Stand-in for the Palladium mod: net.threetag.palladium.condition.EnergyBarCondition, as the mod uses it. Not the real class.
package net.threetag.palladium.condition;

import com.google.gson.JsonObject;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.power.energybar.EnergyBar;
import net.threetag.palladium.power.energybar.EnergyBarReference;
import net.threetag.palladium.util.context.DataContext;

/** Active while the referenced energy bar's value lies in [min, max]. */
public class EnergyBarCondition extends Condition {
    private final EnergyBarReference energyBar;
    private final int min;
    private final int max;

    public EnergyBarCondition(JsonObject json) {
        this.energyBar = EnergyBarReference.fromString(json.get("energy_bar").getAsString());
        this.min = json.has("min") ? json.get("min").getAsInt() : 0;
        this.max = json.has("max") ? json.get("max").getAsInt() : Integer.MAX_VALUE;
    }

    @Override public boolean active(DataContext context) {
        if (context.getLivingEntity() == null) return false;
        EnergyBar bar = energyBar.getEntry(context.getLivingEntity(), context.getPowerHolder());
        return bar != null && bar.get() >= min && bar.get() <= max;
    }

    @Override public ConditionSerializer getSerializer() { return ConditionSerializer.REGISTRY.get(new ResourceLocation("palladium", "energy_bar")); }
}
