// Stand-in for the Palladium mod: net.threetag.palladium.power.energybar.EnergyBarConfiguration, as the mod uses it. Not the real class.
package net.threetag.palladium.power.energybar;

import com.google.gson.JsonObject;
import java.awt.Color;
import net.minecraft.world.entity.LivingEntity;

/**
 * An energy bar of a power, read from {"color": "#RRGGBB", "max": N, "start": N, "auto_increase": N,
 * "auto_increase_interval": TICKS}; start defaults to max, auto_increase to 0, the interval to 20.
 */
public record EnergyBarConfiguration(String name, Color color, MaxValue maxValue, int start, int autoIncrease, int autoIncreaseInterval) {
    public interface MaxValue {
        int get(LivingEntity entity);
    }

    public static EnergyBarConfiguration fromJSON(String name, JsonObject json) {
        int max = json.has("max") ? json.get("max").getAsInt() : 100;
        return new EnergyBarConfiguration(name, json.has("color") ? Color.decode(json.get("color").getAsString()) : Color.WHITE,
                entity -> max, json.has("start") ? json.get("start").getAsInt() : max,
                json.has("auto_increase") ? json.get("auto_increase").getAsInt() : 0,
                json.has("auto_increase_interval") ? Math.max(1, json.get("auto_increase_interval").getAsInt()) : 20);
    }
}
