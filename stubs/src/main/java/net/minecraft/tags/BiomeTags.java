// Stand-in for Minecraft 1.20.1: net.minecraft.tags.BiomeTags, as the mod uses it. Not the real class.
package net.minecraft.tags;

public class BiomeTags {
}
