// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.extensions.common.IClientMobEffectExtensions, as the mod uses it. Not the real class.
package net.minecraftforge.client.extensions.common;

public interface IClientMobEffectExtensions {
}
