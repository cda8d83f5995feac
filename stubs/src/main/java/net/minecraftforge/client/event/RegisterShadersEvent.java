// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.event.RegisterShadersEvent, as the mod uses it. Not the real class.
package net.minecraftforge.client.event;

public class RegisterShadersEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
}
