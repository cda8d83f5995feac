// Stand-in for the Palladium mod: net.threetag.palladium.entity.PalladiumPlayerExtension, as the mod uses it. Not the real class.
package net.threetag.palladium.entity;

import net.minecraft.world.entity.LivingEntity;

/** What Palladium adds to players; the stand-in ServerPlayer and AbstractClientPlayer implement it to get their flight handler. */
public interface PalladiumPlayerExtension {
    default FlightHandler palladium$getFlightHandler() { return FlightHandler.get((LivingEntity) this); }
}
