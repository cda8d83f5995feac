// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.api.distmarker.Dist, as the mod uses it. Not the real class.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;
    public boolean isClient() { return this == CLIENT; }
    public boolean isDedicatedServer() { return this == DEDICATED_SERVER; }
}
