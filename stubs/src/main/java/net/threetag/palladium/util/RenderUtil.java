// Stand-in for the Palladium mod: net.threetag.palladium.util.RenderUtil, as the mod uses it. Not the real class.
package net.threetag.palladium.util;

public class RenderUtil {
    /** No Iris shader pack can be loaded here. */
    public static boolean isIrisShaderActive() { return false; }
}
