// Stand-in for the Palladium mod: net.threetag.palladium.util.property.PropertyManager, as the mod uses it. Not the real class.
package net.threetag.palladium.util.property;

import java.util.LinkedHashMap;
import java.util.Map;

/** Registered properties with their current values. */
public class PropertyManager {
    private final Map<PalladiumProperty<?>, Object> values = new LinkedHashMap<>();

    public <T> PropertyManager register(PalladiumProperty<T> property, T defaultValue) {
        values.putIfAbsent(property, defaultValue);
        return this;
    }

    public boolean isRegistered(PalladiumProperty<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T> T get(PalladiumProperty<T> property) { return (T) values.get(property); }

    public <T> void set(PalladiumProperty<T> property, T value) {
        if (values.containsKey(property)) values.put(property, value);
    }

    public Map<PalladiumProperty<?>, Object> values() { return values; }

    public PalladiumProperty<?> getPropertyByName(String key) {
        for (PalladiumProperty<?> p : values.keySet()) if (p.getKey().equals(key)) return p;
        return null;
    }
}
