// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext: holds the mod bus. Not the real class.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

/** One mod is loaded here, so there is one context and one mod bus; the stand-in loader posts the mod-bus events on it. */
public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();
    private IEventBus modEventBus = new EventBus();

    public static FMLJavaModLoadingContext get() { return INSTANCE; }
    public IEventBus getModEventBus() { return modEventBus; }
    /** For the stand-in loader: start over with a fresh mod bus. */
    public void setModEventBus(IEventBus bus) { modEventBus = bus; }
}
