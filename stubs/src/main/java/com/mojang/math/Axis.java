// Stand-in for Minecraft 1.20.1 (Blaze3D and math): com.mojang.math.Axis, as the mod uses it. Not the real class.
package com.mojang.math;

public interface Axis {
}
