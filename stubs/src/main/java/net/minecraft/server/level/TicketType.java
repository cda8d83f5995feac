// Stand-in for Minecraft 1.20.1: net.minecraft.server.level.TicketType, as the mod uses it. Not the real class.
package net.minecraft.server.level;

public class TicketType<T> {
}
