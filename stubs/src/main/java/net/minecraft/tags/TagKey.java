// Stand-in for Minecraft 1.20.1: net.minecraft.tags.TagKey, as the mod uses it. Not the real class.
package net.minecraft.tags;

public final class TagKey<T> {
}
