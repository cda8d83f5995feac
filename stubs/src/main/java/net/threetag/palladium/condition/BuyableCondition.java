// Stand-in for the Palladium mod: net.threetag.palladium.condition.BuyableCondition, as the mod uses it. Not the real class.
package net.threetag.palladium.condition;

import com.google.gson.JsonElement;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.property.PalladiumProperty;
import net.threetag.palladium.util.property.PropertyManager;

/** Active once the ability has been bought; buying takes the price from the entity. */
public abstract class BuyableCondition extends Condition {
    public static final PalladiumProperty<Boolean> BOUGHT = PalladiumProperty.of("bought", JsonElement::getAsBoolean);

    public abstract AbilityBuyData createData();

    public abstract boolean isAvailable(LivingEntity entity);

    public abstract boolean takeFromEntity(LivingEntity entity);

    @Override public void registerAbilityProperties(AbilityInstance ability, PropertyManager properties) { properties.register(BOUGHT, false); }

    @Override public boolean active(DataContext context) {
        AbilityInstance ability = context.getAbility();
        return ability != null && Boolean.TRUE.equals(ability.getProperty(BOUGHT));
    }

    public void buy(LivingEntity entity, AbilityInstance ability) {
        if (!Boolean.TRUE.equals(ability.getProperty(BOUGHT)) && isAvailable(entity) && takeFromEntity(entity)) ability.setUniqueProperty(BOUGHT, true);
    }

    /** The price as shown to the player. */
    public static class AbilityBuyData {
        public final int amount;
        public final Component description;

        public AbilityBuyData(int amount, Component description) { this.amount = amount; this.description = description; }
    }
}
