// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.fml.event.IModBusEvent, as the mod uses it. Not the real class.
package net.minecraftforge.fml.event;

public interface IModBusEvent {
}
