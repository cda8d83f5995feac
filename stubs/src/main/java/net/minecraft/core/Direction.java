// Stand-in for Minecraft 1.20.1: net.minecraft.core.Direction, as the mod uses it. Not the real class.
package net.minecraft.core;

public enum Direction implements net.minecraft.util.StringRepresentable {
    ;
    public enum Axis implements net.minecraft.util.StringRepresentable {
        ;
    }
    public enum AxisDirection {
        ;
    }
    public enum Plane {
        ;
    }
}
