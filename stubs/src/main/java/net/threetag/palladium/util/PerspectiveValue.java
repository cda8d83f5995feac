// Stand-in for the Palladium mod: net.threetag.palladium.util.PerspectiveValue, as the mod uses it. Not the real class.
package net.threetag.palladium.util;

public class PerspectiveValue {
}
