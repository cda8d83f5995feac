/*
 * Hands out buffer sources that run entity-format vertices through SusanooSurfaceVertices.wrap,
 * timed by the client level's game time plus the frame's partial tick. The emissive variant also
 * redirects those draws into a block-atlas render type. The direct variant keeps the caller's
 * render type. Both factories check whether their input is already wrapped, so nesting them does
 * not stack wrappers.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.SusanooPalette;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.item.ItemStack;

/**
 * Buffer wrappers that pass Susanoo weapon entity vertices through the animated surface wrapper,
 * plus the per-weapon palette colour.
 */
public final class SusanooWeaponGlow {

    private SusanooWeaponGlow() {}

    /**
     * Delegates to SusanooPalette so renderers take the weapon tint from one place.
     */
    public static int color(ItemStack stack) { return SusanooPalette.weaponColor(stack); }

    public static MultiBufferSource emissive(MultiBufferSource source) {
        // An already-wrapped source is returned as is, so vertices are never animated twice.
        return source instanceof GlowBuffers ? source : new GlowBuffers(source);
    }

    public static MultiBufferSource directTextures(MultiBufferSource source) {
        // Unwraps a GlowBuffers first, so the atlas redirect is dropped before the direct wrapper
        // is applied.
        MultiBufferSource direct = source instanceof GlowBuffers glow ? glow.source() : source;
        return direct instanceof DirectGlowBuffers ? direct : new DirectGlowBuffers(direct);
    }

    private static float animationTime() {
        Minecraft client = Minecraft.m_91087_();
        // With no level loaded, time stays 0 and the animation freezes rather than failing.
        return client.f_91073_ == null ? 0 : client.f_91073_.m_46467_() + client.m_91296_();
    }

    // Redirects entity-format geometry into a block-atlas buffer wrapped with the surface animation.
    private record GlowBuffers(MultiBufferSource source) implements MultiBufferSource {
        @Override
        public VertexConsumer m_6299_(RenderType type) {
            // Other vertex formats pass through untouched, because the wrapper only handles the
            // entity layout.
            if (type.m_110508_() != DefaultVertexFormat.f_85812_) return source.m_6299_(type);
            // The requested render type and its texture are dropped; geometry goes to a render
            // type built on the block atlas.
            return SusanooSurfaceVertices.wrap(source.m_6299_(RenderType.m_110458_(TextureAtlas.f_118259_)), null, animationTime());
        }
    }

    // Keeps the requested render type and texture, only wrapping entity-format buffers.
    private record DirectGlowBuffers(MultiBufferSource source) implements MultiBufferSource {
        @Override public VertexConsumer m_6299_(RenderType type) {
            VertexConsumer out = source.m_6299_(type);
            // Same format test as the emissive wrapper, but the buffer keeps the requested type.
            return type.m_110508_() == DefaultVertexFormat.f_85812_
                    ? SusanooSurfaceVertices.wrap(out, null, animationTime()) : out;
        }
    }

}
