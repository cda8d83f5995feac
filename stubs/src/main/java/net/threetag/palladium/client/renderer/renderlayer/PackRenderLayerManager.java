// Stand-in for the Palladium mod: net.threetag.palladium.client.renderer.renderlayer.PackRenderLayerManager, as the mod uses it. Not the real class.
package net.threetag.palladium.client.renderer.renderlayer;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** The render types pack render layers can name, by id. */
public class PackRenderLayerManager {
    private static final Map<ResourceLocation, RenderTypeFunction> RENDER_TYPES = new LinkedHashMap<>();

    public static void registerRenderType(ResourceLocation id, RenderTypeFunction function) { RENDER_TYPES.put(id, function); }

    public static RenderTypeFunction getRenderType(ResourceLocation id) { return RENDER_TYPES.get(id); }
}
