// Stand-in for the Palladium mod: net.threetag.palladium.power.ability.AbilityReference, as the mod uses it. Not the real class.
package net.threetag.palladium.power.ability;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.PowerManager;

/** A power id plus an ability id within it. */
public record AbilityReference(ResourceLocation powerId, String abilityId) {
    /** The entity's instance of this ability, or null when it does not hold the power. */
    public AbilityInstance getEntry(LivingEntity entity) {
        return PowerManager.getPowerHandler(entity).map(h -> h.getPowerHolders().get(powerId))
                .map(holder -> holder.getAbilities().get(abilityId)).orElse(null);
    }

    public static AbilityReference fromString(String string) {
        int hash = string.indexOf('#');
        return new AbilityReference(new ResourceLocation(string.substring(0, hash)), string.substring(hash + 1));
    }

    @Override public String toString() { return powerId + "#" + abilityId; }
}
