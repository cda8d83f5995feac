// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.AddReloadListenerEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event;

public class AddReloadListenerEvent extends net.minecraftforge.eventbus.api.Event {
}
