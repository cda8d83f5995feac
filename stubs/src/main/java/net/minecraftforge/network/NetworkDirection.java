// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.network.NetworkDirection, as the mod uses it. Not the real class.
package net.minecraftforge.network;

public enum NetworkDirection {
    ;
}
