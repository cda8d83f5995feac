// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.geom.ModelLayers, as the mod uses it. Not the real class.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation f_171162_ = m_171300_("player");
    public static final ModelLayerLocation f_171166_ = m_171300_("player_slim");
    public static final ModelLayerLocation f_171144_ = m_171300_("ender_dragon");

    private static ModelLayerLocation m_171300_(String name) { return new ModelLayerLocation(new ResourceLocation("minecraft", name), "main"); }
}
