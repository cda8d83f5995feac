// Stand-in for the Palladium mod: its key-bound conditions (action, held, toggle), as the mod uses them. Not the real class.
package net.threetag.palladium.condition;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Locale;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.property.PalladiumProperty;
import net.threetag.palladium.util.property.PropertyManager;

/**
 * Active by key input: ACTION for the one tick after a press (then the cooldown starts), HOLD while the key is held
 * (the cooldown starts on release), TOGGLE from one press to the next (the cooldown starts when switched off),
 * ACTIVATION for "ticks" ticks after a press (the cooldown starts when they run out).
 */
public class KeyCondition extends Condition {
    public static final PalladiumProperty<Boolean> TRIGGERED = PalladiumProperty.of("key_triggered", JsonElement::getAsBoolean);
    public static final PalladiumProperty<Boolean> TOGGLED = PalladiumProperty.of("key_toggled", JsonElement::getAsBoolean);
    private final int cooldown;
    private final AbilityConfiguration.KeyType keyType;
    private final AbilityConfiguration.KeyPressType pressType;
    private final boolean needsEmptyHand;
    private final int ticks;

    public KeyCondition(JsonObject json, AbilityConfiguration.KeyPressType pressType) {
        this.cooldown = json.has("cooldown") ? json.get("cooldown").getAsInt() : 0;
        this.keyType = json.has("key_type") ? AbilityConfiguration.KeyType.valueOf(json.get("key_type").getAsString().toUpperCase(Locale.ROOT)) : AbilityConfiguration.KeyType.KEY_BIND;
        this.needsEmptyHand = json.has("needs_empty_hand") && json.get("needs_empty_hand").getAsBoolean();
        this.ticks = json.has("ticks") ? json.get("ticks").getAsInt() : 60;
        this.pressType = pressType;
    }

    public int getCooldown() { return cooldown; }

    @Override public void registerAbilityProperties(AbilityInstance ability, PropertyManager properties) {
        properties.register(TRIGGERED, false);
        properties.register(TOGGLED, false);
    }

    @Override public boolean active(DataContext context) {
        AbilityInstance ability = context.getAbility();
        if (ability == null) return false;
        switch (pressType) {
            case HOLD: return ability.keyPressed && !ability.isOnCooldown();
            case TOGGLE: return Boolean.TRUE.equals(ability.getProperty(TOGGLED));
            case ACTIVATION:
                if (ability.activationTimer <= 0) return false;
                if (ability.activationTimer == 1 && cooldown > 0 && context.getLivingEntity() != null) ability.startCooldown(context.getLivingEntity(), cooldown);
                return true;
            default:
                // An action fires once: reading the trigger uses it up.
                boolean fired = Boolean.TRUE.equals(ability.getProperty(TRIGGERED));
                if (fired) ability.setUniqueProperty(TRIGGERED, false);
                return fired;
        }
    }

    @Override public void onKeyPressed(LivingEntity entity, AbilityInstance ability) {
        if (pressType == AbilityConfiguration.KeyPressType.ACTION && !ability.isOnCooldown()) {
            ability.setUniqueProperty(TRIGGERED, true);
            if (cooldown > 0) ability.startCooldown(entity, cooldown);
        } else if (pressType == AbilityConfiguration.KeyPressType.ACTIVATION && !ability.isOnCooldown() && ability.activationTimer <= 0) {
            ability.activationTimer = ability.maxActivationTimer = ticks;
        } else if (pressType == AbilityConfiguration.KeyPressType.TOGGLE) {
            boolean on = Boolean.TRUE.equals(ability.getProperty(TOGGLED));
            if (!on && ability.isOnCooldown()) return;
            ability.setUniqueProperty(TOGGLED, !on);
            if (on && cooldown > 0) ability.startCooldown(entity, cooldown);
        }
    }

    @Override public void onKeyReleased(LivingEntity entity, AbilityInstance ability) {
        if (pressType == AbilityConfiguration.KeyPressType.HOLD && cooldown > 0 && !ability.isOnCooldown()) ability.startCooldown(entity, cooldown);
    }

    @Override public boolean needsKey() { return true; }

    @Override public AbilityConfiguration.KeyType getKeyType() { return keyType; }

    @Override public AbilityConfiguration.KeyPressType getKeyPressType() { return pressType; }

    @Override public boolean needsEmptyHand() { return needsEmptyHand; }

    @Override public ConditionSerializer getSerializer() {
        return ConditionSerializer.REGISTRY.get(new ResourceLocation("palladium", switch (pressType) { case ACTION -> "action"; case HOLD -> "held"; case ACTIVATION -> "activation"; case TOGGLE -> "toggle"; }));
    }
}
