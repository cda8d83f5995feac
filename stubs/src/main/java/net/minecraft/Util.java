// Stand-in for Minecraft 1.20.1: net.minecraft.Util, as the mod uses it. Not the real class.
package net.minecraft;

public class Util {
}
