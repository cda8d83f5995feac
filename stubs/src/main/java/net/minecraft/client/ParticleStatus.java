// Stand-in for Minecraft 1.20.1: net.minecraft.client.ParticleStatus, as the mod uses it. Not the real class.
package net.minecraft.client;

public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
