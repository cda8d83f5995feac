// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.fml.LogicalSide. Not the real class.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;
    public boolean isServer() { return this == SERVER; }
    public boolean isClient() { return this == CLIENT; }
}
