// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ServerboundContainerClosePacket, the client's word that it closed
// a menu's screen. Not the real class.
package net.minecraft.network.protocol.game;

public class ServerboundContainerClosePacket implements net.minecraft.network.protocol.Packet<ServerGamePacketListener> {
    private final int containerId;
    public ServerboundContainerClosePacket(int containerId) { this.containerId = containerId; }
    public int getContainerId() { return containerId; }
    @Override public void m_5797_(ServerGamePacketListener listener) { listener.handleContainerClose(this); }
}
