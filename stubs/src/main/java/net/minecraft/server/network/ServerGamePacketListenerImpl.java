// Stand-in for Minecraft 1.20.1: net.minecraft.server.network.ServerGamePacketListenerImpl, as the mod uses it:
// a player's connection. Packets sent to the client go nowhere here (there is no client); teleports move the player. Not the real class.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements net.minecraft.network.protocol.game.ServerGamePacketListener {
    public ServerPlayer f_9743_;
    public ServerGamePacketListenerImpl(ServerPlayer player) { this.f_9743_ = player; player.f_8906_ = this; }
    public void m_9829_(Packet<?> packet) {}
    public void m_9774_(double x, double y, double z, float yRot, float xRot) { f_9743_.m_7678_(x, y, z, yRot, xRot); }
}
