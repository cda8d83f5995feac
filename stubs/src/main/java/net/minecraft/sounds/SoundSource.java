// Stand-in for Minecraft 1.20.1: net.minecraft.sounds.SoundSource, as the mod uses it. Not the real class.
package net.minecraft.sounds;

public enum SoundSource {
    ;
}
