/*
 * Builds four custom shader programs when the client shader registration event fires on the mod
 * bus. Each loaded program is stored in a package-visible static field for renderers in this
 * package. The fields stay null until their callbacks run.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ElementMaterialShaders {
    /**
     * These hold null until registration finishes, and are replaced whenever the event fires
     * again.
     */
    static ShaderInstance fire;
    static ShaderInstance water;
    static ShaderInstance chakraMist;
    static ShaderInstance chakraDarkMist;

    private ElementMaterialShaders() {
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("galdetra", "chakra_mist"),
                DefaultVertexFormat.f_85813_), loaded -> chakraMist = loaded);

        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("galdetra", "chakra_dark_mist"),
                DefaultVertexFormat.f_85813_), loaded -> chakraDarkMist = loaded);
        // The two element shaders use a different vertex format from the two mist shaders, so
        // vertex data drawn with them must match that format.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("galdetra", "element_fire"),
                DefaultVertexFormat.f_85812_), loaded -> fire = loaded);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("galdetra", "element_water"),
                DefaultVertexFormat.f_85812_), loaded -> water = loaded);
    }
}
