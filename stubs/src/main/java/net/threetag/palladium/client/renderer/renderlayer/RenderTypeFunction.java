// Stand-in for the Palladium mod: net.threetag.palladium.client.renderer.renderlayer.RenderTypeFunction, as the mod uses it. Not the real class.
package net.threetag.palladium.client.renderer.renderlayer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

/** How a pack render layer gets its vertex consumer (and light) for a texture. */
public interface RenderTypeFunction {
    VertexConsumer createVertexConsumer(MultiBufferSource source, ResourceLocation texture, boolean withGlint);

    default int getPackedLight(int packedLight) { return packedLight; }
}
