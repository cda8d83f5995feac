// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ServerboundChatCommandPacket, a command line (without its '/')
// that the client sends the server to run as its player's (unsigned here). Not the real class.
package net.minecraft.network.protocol.game;

public record ServerboundChatCommandPacket(String command) implements net.minecraft.network.protocol.Packet<ServerGamePacketListener> {
    @Override public void m_5797_(ServerGamePacketListener listener) { listener.handleChatCommand(this); }
}
