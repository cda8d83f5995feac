// Stand-in for the Palladium mod: net.threetag.palladium.entity.FlightHandler, as the mod uses it. Not the real class.
package net.threetag.palladium.entity;

public class FlightHandler {
    public enum FlightType {
        ;
    }
}
