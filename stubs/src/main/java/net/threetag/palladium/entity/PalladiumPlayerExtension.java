// Stand-in for the Palladium mod: net.threetag.palladium.entity.PalladiumPlayerExtension, as the mod uses it. Not the real class.
package net.threetag.palladium.entity;

import net.minecraft.world.entity.LivingEntity;

/** What Palladium adds to players; a Player stand-in implements it to get its flight handler. */
public interface PalladiumPlayerExtension {
    default FlightHandler palladium$getFlightHandler() { return FlightHandler.get((LivingEntity) this); }
}
