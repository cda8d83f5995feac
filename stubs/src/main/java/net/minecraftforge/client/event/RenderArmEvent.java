// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.event.RenderArmEvent, as the mod uses it. Not the real class.
package net.minecraftforge.client.event;

public class RenderArmEvent extends net.minecraftforge.eventbus.api.Event {
}
