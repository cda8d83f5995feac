// Stand-in for Minecraft 1.20.1: com.mojang.blaze3d.shaders.FogShape, as the mod uses it. Not the real class.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE, CYLINDER
}
