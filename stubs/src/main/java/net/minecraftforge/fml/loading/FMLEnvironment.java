// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.fml.loading.FMLEnvironment. Not the real class.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The side this process runs as; the stand-in loader sets it before it constructs the mod. */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
