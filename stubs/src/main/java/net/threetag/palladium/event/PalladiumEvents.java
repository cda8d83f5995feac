// Stand-in for the Palladium mod: net.threetag.palladium.event.PalladiumEvents, as the mod uses it. Not the real class.
package net.threetag.palladium.event;

public class PalladiumEvents {
}
