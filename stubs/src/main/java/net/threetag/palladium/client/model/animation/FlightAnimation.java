// Stand-in for the Palladium mod: net.threetag.palladium.client.model.animation.FlightAnimation, as the mod uses it. Not the real class.
package net.threetag.palladium.client.model.animation;

public class FlightAnimation extends net.threetag.palladium.client.model.animation.PalladiumAnimation {
}
