// Stand-in for the Palladium mod: net.threetag.palladium.condition.Condition, as the mod uses it. Not the real class.
package net.threetag.palladium.condition;

import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.property.PropertyManager;

/** A test on a DataContext; an ability's unlocking and enabling conditions decide its state. */
public abstract class Condition {
    public abstract boolean active(DataContext context);

    public abstract ConditionSerializer getSerializer();

    /** Adds the per-ability properties this condition keeps state in. */
    public void registerAbilityProperties(AbilityInstance ability, PropertyManager properties) {
    }

    /** Ids of abilities of the same power this condition depends on. */
    public List<String> getDependentAbilities() { return List.of(); }

    public boolean needsKey() { return false; }

    public AbilityConfiguration.KeyType getKeyType() { return AbilityConfiguration.KeyType.KEY_BIND; }

    public AbilityConfiguration.KeyPressType getKeyPressType() { return AbilityConfiguration.KeyPressType.ACTION; }

    public boolean needsEmptyHand() { return false; }

    public CooldownType getCooldownType() { return CooldownType.STATIC; }

    public void onKeyPressed(LivingEntity entity, AbilityInstance ability) {
    }

    public void onKeyReleased(LivingEntity entity, AbilityInstance ability) {
    }
}
