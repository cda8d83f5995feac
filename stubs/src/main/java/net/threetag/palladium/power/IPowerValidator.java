// Stand-in for the Palladium mod: net.threetag.palladium.power.IPowerValidator, as the mod uses it. Not the real class.
package net.threetag.palladium.power;

import net.minecraft.world.entity.LivingEntity;

/** Decides whether an entity keeps a power it was given. */
@FunctionalInterface
public interface IPowerValidator {
    IPowerValidator ALWAYS_ACTIVE = (entity, power) -> true;

    boolean stillValid(LivingEntity entity, Power power);
}
