// Stand-in for Minecraft 1.20.1: net.minecraft.tags.DamageTypeTags, as the mod uses it. Not the real class.
package net.minecraft.tags;

public class DamageTypeTags {
}
