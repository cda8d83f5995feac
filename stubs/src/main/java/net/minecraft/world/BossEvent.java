// Stand-in for Minecraft 1.20.1: net.minecraft.world.BossEvent, as the mod uses it. Not the real class.
package net.minecraft.world;

public abstract class BossEvent {
    public enum BossBarColor {
        ;
    }
    public enum BossBarOverlay {
        ;
    }
}
