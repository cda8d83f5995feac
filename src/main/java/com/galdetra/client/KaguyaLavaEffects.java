/*
 * Client-only dimension effects for KaguyaDimensions.LAVA_ID, registered on the mod event bus. The
 * fog colour is always the Vec3.f_82478_ constant. m_5781_ is false everywhere and m_7518_ returns
 * null. The sky, clouds, snow and rain, and rain ticking each return true and draw nothing, so
 * none of the default versions run in this dimension.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.KaguyaDimensions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class KaguyaLavaEffects extends DimensionSpecialEffects {
    public KaguyaLavaEffects() {
        // NaN as the cloud height, so no cloud layer is used.
        super(Float.NaN, false, SkyType.NONE, false, false);
    }

    @SubscribeEvent
    public static void register(RegisterDimensionSpecialEffectsEvent event) {
        event.register(KaguyaDimensions.LAVA_ID, new KaguyaLavaEffects());
    }

    @Override
    public net.minecraft.world.phys.Vec3 m_5927_(net.minecraft.world.phys.Vec3 fog, float brightness) {
        // The incoming fog and brightness are ignored.
        return net.minecraft.world.phys.Vec3.f_82478_;
    }

    @Override
    public boolean m_5781_(int x, int z) {
        return false;
    }

    @Override
    public float[] m_7518_(float phase, float partial) {
        return null;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partial, PoseStack pose,
            net.minecraft.client.Camera camera, Matrix4f projection, boolean foggy, Runnable fog) {
        // true means handled; the sky stays blank.
        return true;
    }

    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float partial, PoseStack pose,
            double x, double y, double z, Matrix4f projection) {
        return true;
    }

    @Override
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partial,
            LightTexture lighting, double x, double y, double z) {
        // Weather particles and rain ticking are both replaced by these no-op handlers.
        return true;
    }

    @Override
    public boolean tickRain(ClientLevel level, int ticks, net.minecraft.client.Camera camera) {
        return true;
    }
}
