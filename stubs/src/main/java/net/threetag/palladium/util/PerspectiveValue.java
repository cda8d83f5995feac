// Stand-in for the Palladium mod: net.threetag.palladium.util.PerspectiveValue, as the mod uses it. Not the real class.
package net.threetag.palladium.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.function.Function;

/** A value with a first-person and a third-person variant. */
public class PerspectiveValue<T> {
    private final T firstPerson;
    private final T thirdPerson;

    public PerspectiveValue(T value) { this(value, value); }

    public PerspectiveValue(T firstPerson, T thirdPerson) {
        this.firstPerson = firstPerson;
        this.thirdPerson = thirdPerson;
    }

    public T firstPerson() { return firstPerson; }

    public T thirdPerson() { return thirdPerson; }

    public T get(boolean firstPersonView) { return firstPersonView ? firstPerson : thirdPerson; }

    /** json[key] is one value for both, or {"first_person": ..., "third_person": ...}; absent gives the default. */
    public static <T> PerspectiveValue<T> getFromJson(JsonObject json, String key, Function<JsonElement, T> parser, T defaultValue) {
        if (!json.has(key)) return new PerspectiveValue<>(defaultValue);
        JsonElement element = json.get(key);
        if (element.isJsonObject() && element.getAsJsonObject().has("first_person")) {
            JsonObject o = element.getAsJsonObject();
            T first = parser.apply(o.get("first_person"));
            return new PerspectiveValue<>(first, o.has("third_person") ? parser.apply(o.get("third_person")) : first);
        }
        return new PerspectiveValue<>(parser.apply(element));
    }
}
