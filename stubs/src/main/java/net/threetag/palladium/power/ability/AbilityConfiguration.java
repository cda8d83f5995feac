// Stand-in for the Palladium mod: net.threetag.palladium.power.ability.AbilityConfiguration, as the mod uses it. Not the real class.
package net.threetag.palladium.power.ability;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.condition.ConditionSerializer;
import net.threetag.palladium.condition.CooldownType;
import net.threetag.palladium.condition.KeyCondition;
import net.threetag.palladium.power.energybar.EnergyBarUsage;
import net.threetag.palladium.util.property.PalladiumProperty;
import net.threetag.palladium.util.property.PropertyManager;

/**
 * One ability of a power. JSON: {"type": "palladium:dummy" (an Ability.REGISTRY id), the type's properties by key
 * ("title", "icon", "description", "list_index", "hidden_in_gui", "hidden_in_bar", ...), "conditions": {"unlocking":
 * [CONDITION...], "enabling": [CONDITION...]}, "energy_bar_usage": {"energy_bar": "bar" or "ns:power#bar", "amount": N},
 * "dependencies": ["other_ability_id"...], "cooldown_type": "static"|"dynamic"}. A CONDITION is {"type": ID, ...}; the
 * key, its press type and the cooldown come from a key condition among the enabling ones, e.g. {"type":
 * "palladium:action", "key_type": "key_bind", "cooldown": 40, "needs_empty_hand": false} (also "palladium:held",
 * "palladium:toggle", "palladium:activation" with "ticks"), or, in short, from the ability's own "key": "action"|"hold"|
 * "toggle"|"activation" with those fields beside it.
 */
public class AbilityConfiguration {
    public enum KeyType { KEY_BIND, LEFT_CLICK, RIGHT_CLICK, SPACE_BAR, SCROLL_UP, SCROLL_DOWN }

    public enum KeyPressType { ACTION, ACTIVATION, TOGGLE, HOLD }

    private final AbilityReference reference;
    private final Ability ability;
    private final PropertyManager propertyManager = new PropertyManager();
    private final List<Condition> unlockingConditions;
    private final List<Condition> enablingConditions;
    private final List<String> dependencies = new ArrayList<>();
    private final List<EnergyBarUsage> energyBarUsages = new ArrayList<>();
    private final CooldownType cooldownType;
    private final Condition keyCondition;

    private AbilityConfiguration(AbilityReference reference, Ability ability, JsonObject json) {
        this.reference = reference;
        this.ability = ability;
        for (Map.Entry<PalladiumProperty<?>, Object> e : ability.getPropertyManager().values().entrySet()) copy(e.getKey(), e.getValue(), json);
        JsonObject conditions = json.has("conditions") ? json.getAsJsonObject("conditions") : new JsonObject();
        this.unlockingConditions = ConditionSerializer.listFromJSON(conditions.get("unlocking"));
        this.enablingConditions = ConditionSerializer.listFromJSON(conditions.get("enabling"));
        if (json.has("key")) enablingConditions.add(0, new KeyCondition(json, KeyPressType.valueOf(json.get("key").getAsString().toUpperCase(Locale.ROOT))));
        if (json.has("dependencies")) for (JsonElement e : json.getAsJsonArray("dependencies")) dependencies.add(e.getAsString());
        for (Condition c : unlockingConditions) for (String d : c.getDependentAbilities()) if (!dependencies.contains(d)) dependencies.add(d);
        if (json.has("energy_bar_usage")) {
            JsonElement usage = json.get("energy_bar_usage");
            if (usage.isJsonArray()) for (JsonElement e : usage.getAsJsonArray()) energyBarUsages.add(EnergyBarUsage.fromJson(e.getAsJsonObject()));
            else energyBarUsages.add(EnergyBarUsage.fromJson(usage.getAsJsonObject()));
        }
        this.keyCondition = enablingConditions.stream().filter(Condition::needsKey).findFirst().orElse(null);
        this.cooldownType = json.has("cooldown_type") ? CooldownType.valueOf(json.get("cooldown_type").getAsString().toUpperCase(Locale.ROOT))
                : keyCondition != null ? keyCondition.getCooldownType() : CooldownType.STATIC;
    }

    private <T> void copy(PalladiumProperty<T> property, Object defaultValue, JsonObject json) {
        @SuppressWarnings("unchecked") T value = json.has(property.getKey()) ? property.fromJSON(json.get(property.getKey())) : (T) defaultValue;
        propertyManager.register(property, value);
    }

    public static AbilityConfiguration fromJSON(AbilityReference reference, JsonObject json) {
        ResourceLocation type = new ResourceLocation(json.has("type") ? json.get("type").getAsString() : "palladium:dummy");
        Ability ability = Ability.REGISTRY.get(type);
        if (ability == null) throw new JsonParseException("Ability type '" + type + "' does not exist");
        return new AbilityConfiguration(reference, ability, json);
    }

    public String getId() { return reference.abilityId(); }

    public AbilityReference getReference() { return reference; }

    public Ability getAbility() { return ability; }

    public PropertyManager getPropertyManager() { return propertyManager; }

    public <T> T get(PalladiumProperty<T> property) { return propertyManager.get(property); }

    public Component getDisplayName() {
        Component title = get(Ability.TITLE);
        return title != null ? title : Component.m_237115_("ability." + reference.powerId().m_135827_() + "." + reference.powerId().m_135815_().replace('/', '.') + "." + getId());
    }

    public List<Condition> getUnlockingConditions() { return unlockingConditions; }

    public List<Condition> getEnablingConditions() { return enablingConditions; }

    /** The live list of ability ids this one depends on. */
    public List<String> getDependencies() { return dependencies; }

    public List<EnergyBarUsage> getEnergyBarUsages() { return energyBarUsages; }

    public boolean needsKey() { return keyCondition != null; }

    public KeyType getKeyType() { return keyCondition != null ? keyCondition.getKeyType() : KeyType.KEY_BIND; }

    public KeyPressType getKeyPressType() { return keyCondition != null ? keyCondition.getKeyPressType() : KeyPressType.ACTION; }

    public boolean needsEmptyHand() { return keyCondition != null && keyCondition.needsEmptyHand(); }

    public CooldownType getCooldownType() { return cooldownType; }

    public BuyableCondition findBuyCondition() {
        for (Condition c : unlockingConditions) if (c instanceof BuyableCondition buyable) return buyable;
        return null;
    }

    public boolean isBuyable() { return findBuyCondition() != null; }
}
