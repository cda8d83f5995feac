/*
 * Creates glowing render types for eye textures, one per texture, each picking its shader from the
 * texture path's file name. The four shader fields start null and are filled when Forge fires
 * RegisterShadersEvent on the client mod bus. The shader shard reads them through a supplier at
 * draw time, so a render type built before loading still picks up the shader later. Extending
 * RenderType gives access to its protected factory and state shard constants.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DojutsuGlowRenderType extends RenderType {
    private static ShaderInstance shader;
    private static ShaderInstance goldenShader;
    private static ShaderInstance blueShader;
    private static ShaderInstance urashikiShader;
    /**
     * Memoized, so repeated calls with the same texture return one shared RenderType; each type
     * draws quads with buffer size 256, no crumbling and sorting on upload.
     */
    private static final Function<ResourceLocation, RenderType> TYPES =
            Util.m_143827_(texture -> m_173215_(
                    "galdetra_dojutsu_glow",
                    DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS,
                    256,
                    false,
                    true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(() ->
                                    texture.m_135815_().endsWith("/urashiki_rinnegan_eyes.png") ? urashikiShader
                                            : texture.m_135815_().endsWith("/blue_rinnegan_eyes.png") ? blueShader
                                            : texture.m_135815_().endsWith("/golden_rinnegan_eyes.png") ? goldenShader : shader))
                            .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                            .m_110685_(f_110135_)
                            .m_110687_(f_110115_)
                            .m_110691_(false)));

    private DojutsuGlowRenderType(String name, VertexFormat format, VertexFormat.Mode mode,
                                  int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                                  Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    /**
     * Returns the cached type for this texture, creating it on the first request.
     */
    public static RenderType m_110488_(ResourceLocation texture) {
        return TYPES.apply(texture);
    }

    @SubscribeEvent
    public static void registerShader(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("galdetra", "urashiki_rinnegan_glow"), DefaultVertexFormat.f_85812_),
                loaded -> urashikiShader = loaded);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("galdetra", "blue_rinnegan_glow"), DefaultVertexFormat.f_85812_),
                loaded -> blueShader = loaded);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("galdetra", "dojutsu_glow"), DefaultVertexFormat.f_85812_),
                loaded -> shader = loaded);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("galdetra", "golden_rinnegan_glow"), DefaultVertexFormat.f_85812_),
                loaded -> goldenShader = loaded);
    }
}
