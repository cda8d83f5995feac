// Stand-in for Shimmer: com.lowdragmc.shimmer.client.light.LightCounter, as the mod uses it. Not the real class.
package com.lowdragmc.shimmer.client.light;

public class LightCounter {
    public static class Render {
    }
}
