// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.registries.ForgeRegistries, as the mod uses it. Not the real class.
package net.minecraftforge.registries;

public class ForgeRegistries {
    public static class Keys {
    }
}
