// Stand-in for Minecraft 1.20.1: net.minecraft.client.multiplayer.ClientPacketListener, as the mod uses it. Not the real class.
// Packets the client sends are handed to the sink the stand-in loader sets (by default they are kept in a list).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    public final List<Packet<?>> sent = new ArrayList<>();
    public Consumer<Packet<?>> sink = sent::add;
    public void m_104955_(Packet<?> packet) { sink.accept(packet); }
}
