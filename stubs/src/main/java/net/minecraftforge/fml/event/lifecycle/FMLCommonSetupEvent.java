// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent. Not the real class.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
