// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent, as the mod uses it. Not the real class.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
