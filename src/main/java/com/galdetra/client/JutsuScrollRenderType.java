/*
 * Defines the render type for scroll items, drawn with a custom shader over the scroll_model
 * texture. SCROLL is built when the class loads, but its shader shard reads the static shader
 * field through a supplier, so the actual ShaderInstance is only picked up once
 * RegisterShadersEvent has assigned it. Subclassing RenderType gives access to its protected
 * factory and state shards.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class JutsuScrollRenderType extends RenderType {
    private static ShaderInstance shader;
    /**
     * The lambda defers reading shader until draw time; the quad buffer is sized at 8192 and uses
     * the POSITION_COLOR_TEX-style vertex format also passed to the shader below.
     */
    public static final RenderType SCROLL = m_173215_("galdetra_jutsu_scroll", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 8192, false, false, CompositeState.m_110628_()
        .m_173292_(new ShaderStateShard(() -> shader))
        .m_173290_(new TextureStateShard(new ResourceLocation("galdetra", "textures/item/scroll_model.png"), false, false))
        .m_110671_(f_110152_).m_110677_(f_110154_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110114_).m_110691_(true));
    private JutsuScrollRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean affectsCrumbling, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, size, affectsCrumbling, sort, setup, clear);
    }

    @SubscribeEvent
    public static void shader(RegisterShadersEvent event) throws IOException {
        // The callback stores whichever instance the event supplies, so each shader reload
        // replaces the field that SCROLL's supplier reads.
        event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("galdetra", "jutsu_scroll"), DefaultVertexFormat.f_85812_), value -> shader = value);
    }
}
