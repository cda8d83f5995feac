// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ServerboundMovePlayerPacket, as the mod uses it. Not the real class.
package net.minecraft.network.protocol.game;

public abstract class ServerboundMovePlayerPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ServerGamePacketListener> {
}
