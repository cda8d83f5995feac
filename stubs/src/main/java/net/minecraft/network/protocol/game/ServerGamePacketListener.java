// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ServerGamePacketListener, as the mod uses it. Not the real class.
package net.minecraft.network.protocol.game;

public interface ServerGamePacketListener extends net.minecraft.network.PacketListener {
    void handleContainerClose(ServerboundContainerClosePacket packet);
    void handleChatCommand(ServerboundChatCommandPacket packet);
}
