// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.model.renderable.CompositeRenderable, as the mod uses it. Not the real class.
package net.minecraftforge.client.model.renderable;

public class CompositeRenderable {
    public static class Transforms {
    }
}
