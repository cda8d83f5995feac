// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.GameRules, as the mod uses it. Not the real class.
package net.minecraft.world.level;

public class GameRules {
    public static class BooleanValue extends net.minecraft.world.level.GameRules.Value<net.minecraft.world.level.GameRules.BooleanValue> {
    }
    public static final class Key<T extends net.minecraft.world.level.GameRules.Value<T>> {
    }
    public static abstract class Value<T extends net.minecraft.world.level.GameRules.Value<T>> {
    }
}
