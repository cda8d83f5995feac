// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.common.ForgeConfigSpec, as the mod uses it. Not the real class.
package net.minecraftforge.common;

public class ForgeConfigSpec {
    public static class BooleanValue extends net.minecraftforge.common.ForgeConfigSpec.ConfigValue<java.lang.Boolean> {
    }
    public static class Builder {
    }
    public static class ConfigValue<T> {
    }
    public static class DoubleValue extends net.minecraftforge.common.ForgeConfigSpec.ConfigValue<java.lang.Double> {
    }
    public static class IntValue extends net.minecraftforge.common.ForgeConfigSpec.ConfigValue<java.lang.Integer> {
    }
}
