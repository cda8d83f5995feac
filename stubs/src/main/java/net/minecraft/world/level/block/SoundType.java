// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.SoundType, as the mod uses it. Not the real class: volume and pitch only (no sound plays).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType f_56736_ = new SoundType(1.0F, 1.0F); // WOOD
    public static final SoundType f_56740_ = new SoundType(1.0F, 1.0F); // GRASS
    public static final SoundType f_56742_ = new SoundType(1.0F, 1.0F); // STONE
    public static final SoundType f_154654_ = new SoundType(1.0F, 1.0F); // AMETHYST
    private final float volume, pitch;

    public SoundType(float volume, float pitch) { this.volume = volume; this.pitch = pitch; }

    public float m_56773_() { return volume; } // getVolume
    public float m_56774_() { return pitch; } // getPitch
}
