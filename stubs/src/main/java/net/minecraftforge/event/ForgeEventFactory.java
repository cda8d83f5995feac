// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.ForgeEventFactory, as the mod uses it. Not the real class.
package net.minecraftforge.event;

public class ForgeEventFactory {
}
