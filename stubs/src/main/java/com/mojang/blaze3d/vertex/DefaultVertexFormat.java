// Stand-in for Minecraft 1.20.1 (Blaze3D and math): com.mojang.blaze3d.vertex.DefaultVertexFormat, as the mod uses it. Not the real class.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
