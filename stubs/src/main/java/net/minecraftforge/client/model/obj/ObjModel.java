// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.model.obj.ObjModel, as the mod uses it. Not the real class.
// Keeps the object and group names of an OBJ file; baking gives a renderable with one component per group.
package net.minecraftforge.client.model.obj;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.model.geometry.StandaloneGeometryBakingContext;
import net.minecraftforge.client.model.renderable.CompositeRenderable;

public class ObjModel {
    private final ModelSettings settings;
    private final List<String> groups;

    ObjModel(ModelSettings settings, List<String> groups) { this.settings = settings; this.groups = List.copyOf(groups); }
    public List<String> groups() { return groups; }
    public ModelSettings settings() { return settings; }
    public CompositeRenderable bakeRenderable(StandaloneGeometryBakingContext context) { return new CompositeRenderable(groups); }

    public record ModelSettings(ResourceLocation modelLocation, boolean automaticCulling, boolean shadeQuads, boolean flipV,
                                boolean emissiveAmbient, String mtlOverride) { }
}
