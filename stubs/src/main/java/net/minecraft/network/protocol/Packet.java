// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.Packet, as the mod uses it. Not the real class.
package net.minecraft.network.protocol;

public interface Packet<T extends net.minecraft.network.PacketListener> {
    /** handle: the receiving side's listener acts on it (a packet whose handling no stand-in keeps is dropped). */
    default void m_5797_(T listener) {}
}
