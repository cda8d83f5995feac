// Stand-in for the Palladium mod: net.threetag.palladium.util.property.PalladiumProperty, as the mod uses it. Not the real class.
package net.threetag.palladium.util.property;

public abstract class PalladiumProperty<T> {
}
