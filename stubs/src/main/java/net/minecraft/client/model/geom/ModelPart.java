// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.geom.ModelPart, as the mod uses it. Not the real class.
package net.minecraft.client.model.geom;

public final class ModelPart {
    public static class Cube {
    }
    public static class Polygon {
    }
    public static class Vertex {
    }
}
