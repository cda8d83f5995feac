// Stand-in for the Palladium mod: net.threetag.palladium.util.RenderUtil, as the mod uses it. Not the real class.
package net.threetag.palladium.util;

public class RenderUtil {
}
