// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.event.ViewportEvent, as the mod uses it. Not the real class.
// The fog events keep the colour, planes and shape the listeners set, for the caller to read back.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.shaders.FogShape;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

public abstract class ViewportEvent extends net.minecraftforge.eventbus.api.Event {
    private final GameRenderer renderer;
    private final Camera camera;
    private final double partialTick;

    protected ViewportEvent(GameRenderer renderer, Camera camera, double partialTick) { this.renderer = renderer; this.camera = camera; this.partialTick = partialTick; }
    public GameRenderer getRenderer() { return renderer; }
    public Camera getCamera() { return camera; }
    public double getPartialTick() { return partialTick; }

    @net.minecraftforge.eventbus.api.Cancelable
    public static class RenderFog extends ViewportEvent {
        private float farPlaneDistance, nearPlaneDistance;
        private FogShape fogShape;
        public RenderFog(GameRenderer renderer, Camera camera, double partialTick, float farPlaneDistance, float nearPlaneDistance, FogShape fogShape) {
            super(renderer, camera, partialTick);
            this.farPlaneDistance = farPlaneDistance; this.nearPlaneDistance = nearPlaneDistance; this.fogShape = fogShape;
        }
        public float getFarPlaneDistance() { return farPlaneDistance; }
        public float getNearPlaneDistance() { return nearPlaneDistance; }
        public FogShape getFogShape() { return fogShape; }
        public void setFarPlaneDistance(float distance) { farPlaneDistance = distance; }
        public void setNearPlaneDistance(float distance) { nearPlaneDistance = distance; }
        public void setFogShape(FogShape shape) { fogShape = shape; }
        public void scaleFarPlaneDistance(float factor) { farPlaneDistance *= factor; }
        public void scaleNearPlaneDistance(float factor) { nearPlaneDistance *= factor; }
    }

    public static class ComputeFogColor extends ViewportEvent {
        private float red, green, blue;
        public ComputeFogColor(GameRenderer renderer, Camera camera, double partialTick, float red, float green, float blue) {
            super(renderer, camera, partialTick);
            this.red = red; this.green = green; this.blue = blue;
        }
        public float getRed() { return red; }
        public float getGreen() { return green; }
        public float getBlue() { return blue; }
        public void setRed(float red) { this.red = red; }
        public void setGreen(float green) { this.green = green; }
        public void setBlue(float blue) { this.blue = blue; }
    }
}
