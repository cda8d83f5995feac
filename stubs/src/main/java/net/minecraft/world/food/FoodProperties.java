// Stand-in for Minecraft 1.20.1: net.minecraft.world.food.FoodProperties, as the mod uses it. Not the real class.
package net.minecraft.world.food;

public class FoodProperties {
    public static class Builder {
    }
}
