// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.fml.loading.FMLPaths, as the mod uses it. Not the real class.
package net.minecraftforge.fml.loading;

public enum FMLPaths {
    ;
}
