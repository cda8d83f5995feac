// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.fml.DistExecutor, as the mod uses it. Not the real class.
package net.minecraftforge.fml;

import java.util.function.Supplier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public class DistExecutor {
    /** Runs the code only on that side; the outer supplier keeps client classes unloaded on a dedicated server. */
    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (FMLEnvironment.dist == dist) toRun.get().run();
    }
}
