// Stand-in for the Palladium mod: net.threetag.palladium.util.property.PalladiumProperty, as the mod uses it. Not the real class.
package net.threetag.palladium.util.property;

import com.google.gson.JsonElement;
import java.util.function.Function;
import net.minecraft.world.entity.Entity;

/** A named, typed value slot; its value lives in an entity's or ability's PropertyManager. */
public abstract class PalladiumProperty<T> {
    private final String key;

    public PalladiumProperty(String key) { this.key = key; }

    public String getKey() { return key; }

    /** Reads a value from a power definition's JSON. */
    public abstract T fromJSON(JsonElement json);

    public T get(Entity entity) { return EntityPropertyHandler.get(entity).get(this); }

    public void set(Entity entity, T value) { EntityPropertyHandler.get(entity).set(this, value); }

    public static <T> PalladiumProperty<T> of(String key, Function<JsonElement, T> parser) {
        return new PalladiumProperty<>(key) {
            @Override public T fromJSON(JsonElement json) { return parser.apply(json); }
        };
    }

    @Override public String toString() { return key; }
}
