// Stand-in for the Palladium mod: net.threetag.palladium.condition.ConditionSerializer, as the mod uses it. Not the real class.
package net.threetag.palladium.condition;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.registry.PalladiumRegistry;

/** Makes a Condition from its JSON object; registered under the id that JSON names as "type". */
public abstract class ConditionSerializer {
    public static final PalladiumRegistry<ConditionSerializer> REGISTRY = PalladiumRegistry.create("condition_serializer");

    static {
        net.threetag.palladium.Palladium.init();
        builtIn("action", ActionCondition::new);
        builtIn("held", json -> new KeyCondition(json, net.threetag.palladium.power.ability.AbilityConfiguration.KeyPressType.HOLD));
        builtIn("activation", json -> new KeyCondition(json, net.threetag.palladium.power.ability.AbilityConfiguration.KeyPressType.ACTIVATION));
        builtIn("toggle", json -> new KeyCondition(json, net.threetag.palladium.power.ability.AbilityConfiguration.KeyPressType.TOGGLE));
        builtIn("and", json -> new AndCondition(listFromJSON(json.get("conditions"))));
        builtIn("or", json -> new OrCondition(listFromJSON(json.get("conditions"))));
        builtIn("not", json -> new NotCondition(fromJSON(json.get("condition"))));
        builtIn("energy_bar", EnergyBarCondition::new);
        builtIn("experience_level_buyable", json -> new ExperienceLevelBuyableCondition(json.has("xp_level") ? json.get("xp_level").getAsInt() : 1));
        builtIn("ability_unlocked", AbilityStateCondition::unlocked);
        builtIn("ability_enabled", AbilityStateCondition::enabled);
        builtIn("scoreboard_tag", json -> new ScoreboardTagCondition(json.get("tag").getAsString()));
    }

    public abstract Condition make(JsonObject json);

    public String getDocumentationDescription() { return ""; }

    /** True when every condition is active in the context. */
    public static boolean checkConditions(List<Condition> conditions, net.threetag.palladium.util.context.DataContext context) {
        for (Condition c : conditions) if (!c.active(context)) return false;
        return true;
    }

    public static Condition fromJSON(JsonElement element) {
        JsonObject json = element.getAsJsonObject();
        ResourceLocation type = new ResourceLocation(json.get("type").getAsString());
        ConditionSerializer serializer = REGISTRY.get(type);
        if (serializer == null) throw new JsonParseException("Condition serializer '" + type + "' does not exist");
        return serializer.make(json);
    }

    public static List<Condition> listFromJSON(JsonElement element) {
        List<Condition> list = new ArrayList<>();
        if (element == null) return list;
        JsonArray array = element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
        if (!element.isJsonArray()) array.add(element);
        for (JsonElement e : array) list.add(fromJSON(e));
        return list;
    }

    private static void builtIn(String path, Function<JsonObject, Condition> factory) {
        REGISTRY.register(new ResourceLocation("palladium", path), new ConditionSerializer() {
            @Override public Condition make(JsonObject json) { return factory.apply(json); }
        });
    }
}
