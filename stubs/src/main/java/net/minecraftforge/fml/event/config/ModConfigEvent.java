// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.fml.event.config.ModConfigEvent, as the mod uses it. Not the real class.
package net.minecraftforge.fml.event.config;

public class ModConfigEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
}
