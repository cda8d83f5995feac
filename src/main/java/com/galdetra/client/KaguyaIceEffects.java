/*
 * Client-only dimension effects for the dimension with id KaguyaDimensions.ICE_ID, registered on
 * the mod event bus. They use a fixed pale fog colour, no sun band, and no fog for any column. The
 * sky and clouds are not drawn, since those overrides return true. Unlike the core and lava
 * effects, snow, rain and rain ticking are not overridden, so they keep the inherited behaviour.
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
public final class KaguyaIceEffects extends DimensionSpecialEffects {
    /**
     * 0xC5/255 ≈ 0.773, 0xD9/255 ≈ 0.851, 0xE7/255 ≈ 0.906.
     */
    public static final net.minecraft.world.phys.Vec3 FOG =
            new net.minecraft.world.phys.Vec3(0xC5 / 255.0D, 0xD9 / 255.0D, 0xE7 / 255.0D);

    public KaguyaIceEffects() {
        super(Float.NaN, false, SkyType.NONE, false, false);
    }

    @SubscribeEvent
    public static void register(RegisterDimensionSpecialEffectsEvent event) {
        event.register(KaguyaDimensions.ICE_ID, new KaguyaIceEffects());
    }

    @Override
    public net.minecraft.world.phys.Vec3 m_5927_(net.minecraft.world.phys.Vec3 sunDirection,
            float brightness) {
        // The same vector comes back whatever sunDirection and brightness are.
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
    public boolean renderSky(ClientLevel level, int ticks, float partial,
            com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.Camera camera,
            org.joml.Matrix4f projection, boolean foggy, Runnable fog) {
        // Returning true with no drawing leaves the sky empty.
        return true;
    }

    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float partial,
            com.mojang.blaze3d.vertex.PoseStack pose, double x, double y, double z,
            org.joml.Matrix4f projection) {
        return true;
    }
}
