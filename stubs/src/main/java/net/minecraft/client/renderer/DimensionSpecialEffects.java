// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.DimensionSpecialEffects, as the mod uses it. Not the real class.
// A dimension's sky settings; the Forge render hooks return false (not handled) unless a subclass handles them.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public abstract class DimensionSpecialEffects {
    /** The effects by dimension type's effects id, as RegisterDimensionSpecialEffectsEvent filled them (the client's levels' skies). */
    public static final java.util.Map<net.minecraft.resources.ResourceLocation, DimensionSpecialEffects> EFFECTS = new java.util.HashMap<>();
    private final float cloudLevel;
    private final boolean hasGround, forceBrightLightmap, constantAmbientLight;
    private final SkyType skyType;

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap, boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel; this.hasGround = hasGround; this.skyType = skyType;
        this.forceBrightLightmap = forceBrightLightmap; this.constantAmbientLight = constantAmbientLight;
    }
    public float m_108871_() { return cloudLevel; }
    public boolean m_108882_() { return hasGround; }
    public SkyType m_108883_() { return skyType; }
    public boolean m_108884_() { return forceBrightLightmap; }
    public boolean m_108885_() { return constantAmbientLight; }
    public float[] m_7518_(float timeOfDay, float partialTick) { return null; }
    public abstract Vec3 m_5927_(Vec3 fogColor, float brightness);
    public abstract boolean m_5781_(int x, int z);

    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack pose, Camera camera, Matrix4f projection, boolean foggy, Runnable setupFog) { return false; }
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack pose, double camX, double camY, double camZ, Matrix4f projection) { return false; }
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture, double camX, double camY, double camZ) { return false; }
    public boolean tickRain(ClientLevel level, int ticks, Camera camera) { return false; }

    public enum SkyType { NONE, NORMAL, END }
}
