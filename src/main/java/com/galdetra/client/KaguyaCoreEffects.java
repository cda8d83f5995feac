/*
 * Client-only dimension effects for the dimension with id KaguyaDimensions.CORE_ID, registered
 * through the mod event bus. The fog colour is fixed and never changes with brightness. m_5781_ is
 * false for every column and m_7518_ gives null. renderSky, renderClouds, renderSnowAndRain and
 * tickRain all do nothing and return true, which in Forge tells the game these were handled, so
 * the default sky, clouds, weather and rain ticking are not used.
 */
package com.galdetra.client;

import com.galdetra.KaguyaDimensions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class KaguyaCoreEffects extends DimensionSpecialEffects {
    /**
     * The bytes scaled to 0..1: 0xF6/255 ≈ 0.965, 0xDB/255 ≈ 0.859, 0x5E/255 ≈ 0.369.
     */
    public static final net.minecraft.world.phys.Vec3 FOG =
            new net.minecraft.world.phys.Vec3(0xF6 / 255.0D, 0xDB / 255.0D, 0x5E / 255.0D);

    public KaguyaCoreEffects() {
        // A NaN cloud height, so there is no cloud layer.
        super(Float.NaN, false, SkyType.NONE, false, false);
    }

    @SubscribeEvent
    public static void register(RegisterDimensionSpecialEffectsEvent event) {
        event.register(KaguyaDimensions.CORE_ID, new KaguyaCoreEffects());
    }

    @Override
    public net.minecraft.world.phys.Vec3 m_5927_(net.minecraft.world.phys.Vec3 fog, float brightness) {
        // Both arguments are ignored, so every call returns the same FOG instance.
        return FOG;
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
    public boolean renderSky(ClientLevel level, int ticks, float partial, com.mojang.blaze3d.vertex.PoseStack pose,
            net.minecraft.client.Camera camera, org.joml.Matrix4f projection, boolean foggy, Runnable fog) {
        // Nothing is drawn; returning true stands in for the default sky.
        return true;
    }

    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float partial, com.mojang.blaze3d.vertex.PoseStack pose,
            double x, double y, double z, org.joml.Matrix4f projection) {
        return true;
    }

    @Override
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partial, net.minecraft.client.renderer.LightTexture lighting,
            double x, double y, double z) {
        return true;
    }

    @Override
    public boolean tickRain(ClientLevel level, int ticks, net.minecraft.client.Camera camera) {
        return true;
    }
}
