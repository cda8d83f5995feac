// Stand-in for Shimmer (Forge 1.20.1): com.lowdragmc.shimmer.client.light.LightCounter, as the mod uses it. Not the real class.
package com.lowdragmc.shimmer.client.light;

public class LightCounter {
    /** Whether the light-count overlay is drawn. */
    public static class Render {
        public static boolean enable = true;
    }
}
