// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.model.renderable.CompositeRenderable, as the mod uses it. Not the real class.
// Named component meshes; rendering draws nothing.
package net.minecraftforge.client.model.renderable;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

public class CompositeRenderable {
    private final List<String> components;

    public CompositeRenderable(List<String> components) { this.components = List.copyOf(components); }
    public List<String> components() { return components; }

    /**
     * Forge draws each component's meshes here, applying the transform given for that part.
     */
    public void render(PoseStack pose, MultiBufferSource buffers, Function<ResourceLocation, RenderType> renderTypes, int light, int overlay,
                       float partialTick, Transforms transforms) { }

    public static class Transforms {
        public static final Transforms EMPTY = new Transforms(ImmutableMap.of());
        private final ImmutableMap<String, Matrix4f> parts;
        private Transforms(ImmutableMap<String, Matrix4f> parts) { this.parts = parts; }
        public static Transforms of(ImmutableMap<String, Matrix4f> parts) { return new Transforms(parts); }
        public Matrix4f getTransform(String part) { return parts.get(part); }
        public Map<String, Matrix4f> parts() { return parts; }
    }
}
