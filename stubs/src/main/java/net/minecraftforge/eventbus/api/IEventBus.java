// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.eventbus.api.IEventBus, as the mod uses it. Not the real class.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
}
