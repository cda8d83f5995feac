// Stand-in for Minecraft 1.20.1: net.minecraft.ChatFormatting, as the mod uses it. Not the real class.
package net.minecraft;

public enum ChatFormatting {
    ;
}
