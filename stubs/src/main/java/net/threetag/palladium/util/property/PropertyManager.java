// Stand-in for the Palladium mod: net.threetag.palladium.util.property.PropertyManager, as the mod uses it. Not the real class.
package net.threetag.palladium.util.property;

public class PropertyManager {
}
