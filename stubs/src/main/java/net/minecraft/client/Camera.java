// Stand-in for Minecraft 1.20.1: net.minecraft.client.Camera, as the mod uses it. Not the real class.
package net.minecraft.client;

public class Camera {
}
