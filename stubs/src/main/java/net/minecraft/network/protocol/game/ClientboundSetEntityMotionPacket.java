// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket, as the mod uses it. Not the real class.
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityMotionPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
}
