// Stand-in for Minecraft 1.20.1: net.minecraft.sounds.SoundEvent, as the mod uses it. Not the real class.
package net.minecraft.sounds;

public class SoundEvent {
}
