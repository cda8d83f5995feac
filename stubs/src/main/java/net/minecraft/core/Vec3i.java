// Stand-in for Minecraft 1.20.1: net.minecraft.core.Vec3i, as the mod uses it. Not the real class.
package net.minecraft.core;

public class Vec3i {
}
