// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ServerboundPlayerInputPacket, as the mod uses it. Not the real class.
package net.minecraft.network.protocol.game;

public class ServerboundPlayerInputPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ServerGamePacketListener> {
}
