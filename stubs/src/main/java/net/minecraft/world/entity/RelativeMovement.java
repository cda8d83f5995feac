// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.RelativeMovement, as the mod uses it. Not the real class.
package net.minecraft.world.entity;

public enum RelativeMovement { X, Y, Z, Y_ROT, X_ROT }
