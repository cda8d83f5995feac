// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.Model, as the mod uses it. Not the real class.
package net.minecraft.client.model;

public abstract class Model {
}
