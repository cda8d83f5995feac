// Stand-in for the Palladium mod: net.threetag.palladium.power.energybar.EnergyBarUsage, as the mod uses it. Not the real class.
package net.threetag.palladium.power.energybar;

import com.google.gson.JsonObject;
import net.threetag.palladium.power.IPowerHolder;

/** {"energy_bar": REFERENCE, "amount": N}: taken from the bar on every tick the ability is enabled. */
public class EnergyBarUsage {
    private final EnergyBarReference energyBar;
    private final int amount;

    public EnergyBarUsage(EnergyBarReference energyBar, int amount) {
        this.energyBar = energyBar;
        this.amount = amount;
    }

    public static EnergyBarUsage fromJson(JsonObject json) {
        return new EnergyBarUsage(EnergyBarReference.fromString(json.get("energy_bar").getAsString()), json.get("amount").getAsInt());
    }

    public void consume(IPowerHolder holder) {
        EnergyBar bar = energyBar.getEntry(holder.getEntity(), holder);
        if (bar != null) bar.add(-amount);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("energy_bar", energyBar.toString());
        json.addProperty("amount", amount);
        return json;
    }
}
