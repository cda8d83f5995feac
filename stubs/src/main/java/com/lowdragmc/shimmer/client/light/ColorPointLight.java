// Stand-in for Shimmer: com.lowdragmc.shimmer.client.light.ColorPointLight, as the mod uses it. Not the real class.
package com.lowdragmc.shimmer.client.light;

public class ColorPointLight {
}
