// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.attributes.Attributes, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
